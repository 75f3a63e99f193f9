package com.bramelor.dialervault.ui.dialer.components

// LazyList key provider returning the key of the item at the given index in the captured `items`.
class KeyAt(
    private val key: (Any?) -> Any?,
    private val items: Array<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside items throws ArrayIndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}

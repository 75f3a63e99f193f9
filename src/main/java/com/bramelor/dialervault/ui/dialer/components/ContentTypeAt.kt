package com.bramelor.dialervault.ui.dialer.components

// LazyList content-type provider returning the content type of the item at the given index in
// the captured `items`.
class ContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: Array<Any?>,
) : (Int) -> Any? {
    /**
     * The array is read at call time, so later writes to items show through.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}

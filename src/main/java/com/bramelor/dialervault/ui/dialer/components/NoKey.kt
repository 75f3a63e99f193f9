package com.bramelor.dialervault.ui.dialer.components

// Default LazyList content-type provider: every item gets a null content type.
object NoKey : (Any?) -> Any? {
    /**
     * The item is ignored, so every item shares one null content type.
     */
    override fun invoke(item: Any?): Any? = null
}

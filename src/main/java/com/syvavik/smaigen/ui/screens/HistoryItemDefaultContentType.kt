package com.syvavik.smaigen.ui.screens

// Default content type: no type for any item.
internal object HistoryItemDefaultContentType : (Any?) -> Any? {
    /**
     * Null here puts every item into the same content type.
     */
    override fun invoke(item: Any?): Any? = null
}

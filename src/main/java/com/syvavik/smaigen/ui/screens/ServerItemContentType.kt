/*
 * Adapts a per-item content type function to lookups by index into the list.
 */
package com.syvavik.smaigen.ui.screens

private class ServerItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }

}

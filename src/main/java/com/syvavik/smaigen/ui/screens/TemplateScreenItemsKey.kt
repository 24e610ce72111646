/*
 * Maps a list index to the key the key lambda returns for that item.
 */
package com.syvavik.smaigen.ui.screens

class TemplateScreenItemsKey(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}

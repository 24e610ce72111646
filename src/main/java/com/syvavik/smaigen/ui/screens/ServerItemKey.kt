/*
 * Adapts a per-item key function to calls by index against the item list.
 */
package com.syvavik.smaigen.ui.screens

private class ServerItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }

}

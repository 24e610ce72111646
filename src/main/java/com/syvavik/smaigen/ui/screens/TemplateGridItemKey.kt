/*
 * Adapts an item key function to take a list index, passing items[index] to it.
 */
package com.syvavik.smaigen.ui.screens

class TemplateGridItemKey(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}

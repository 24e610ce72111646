/*
 * Adapts an item content-type function to take an index, looking up items[index] and passing it
 * on.
 */
package com.syvavik.smaigen.ui.screens

class TemplateGridItemContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

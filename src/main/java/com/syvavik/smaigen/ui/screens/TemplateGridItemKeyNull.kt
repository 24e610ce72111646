/*
 * Returns null for every item, whatever item is passed in.
 */
package com.syvavik.smaigen.ui.screens

object TemplateGridItemKeyNull : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}

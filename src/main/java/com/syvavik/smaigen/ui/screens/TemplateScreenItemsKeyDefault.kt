/*
 * A key function that returns null for every item, whatever its value.
 */
package com.syvavik.smaigen.ui.screens

object TemplateScreenItemsKeyDefault : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}

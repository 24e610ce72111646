/*
 * A key function that ignores its item and always returns null.
 */
package com.syvavik.smaigen.ui.screens

private object DefaultItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }

}

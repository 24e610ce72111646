/*
 * Adapts an item-based span function to the index-based form a lazy grid asks for, passing the
 * scope through unchanged.
 */
package com.syvavik.smaigen.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class TemplateGridItemSpan(private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan, private val items: List<Any?>) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        // An index outside items throws, so the list must match the grid's item count.
        return span(scope, items[index])
    }
}

/*
 * Adapts an item-based span function to the index-based form a lazy grid asks for, passing the
 * scope through unchanged.
 */
package com.syvavik.smaigen.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class TemplateGridItemSpan(private val span: Function2<LazyGridItemSpanScope, Any?, GridItemSpan>, private val items: List<Any?>) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        // An index outside items throws, so the list must match the grid's item count.
        return span.invoke(scope, items[index])
    }
}

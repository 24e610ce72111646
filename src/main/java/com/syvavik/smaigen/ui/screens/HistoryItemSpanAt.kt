/*
 * Adapts a per-job span function to the index-based form a lazy grid asks for. It passes the span
 * scope through unchanged and looks up items[i].
 */
package com.syvavik.smaigen.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import com.syvavik.smaigen.data.Job

internal class HistoryItemSpanAt(
    private val span: (LazyGridItemSpanScope, Job) -> GridItemSpan,
    private val items: List<Job>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(
        scope: LazyGridItemSpanScope,
        i: Int,
    ): GridItemSpan = span(scope, items[i])
}

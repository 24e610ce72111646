/*
 * Renders the job at index i as a JobCard. Tapping the card pushes Route.JobOpen with that job's
 * id onto AppState.
 */
package com.syvavik.smaigen.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

import com.syvavik.smaigen.data.Job
import com.syvavik.smaigen.ui.AppState
import com.syvavik.smaigen.ui.Route

internal class HistoryItemContent(
    private val items: List<Job>,
    private val app: AppState,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, i: Int) {
        val j = items[i]
        JobCard(j) { app.push(Route.JobOpen(j.id)) }
    }
}

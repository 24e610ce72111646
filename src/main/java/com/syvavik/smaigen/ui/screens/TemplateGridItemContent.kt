/*
 * Draws one grid cell as a TemplateCard whose click pushes a TemplateOpen route for that template
 * onto app.
 */
package com.syvavik.smaigen.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.syvavik.smaigen.data.Template
import com.syvavik.smaigen.ui.AppState
import com.syvavik.smaigen.ui.Route

class TemplateGridItemContent(private val items: List<Any?>, private val app: AppState) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // The cast throws if the item at index is not a Template.
        val t = items[index] as Template
        TemplateCard(t, { app.push(Route.TemplateOpen(t)) })
    }
}

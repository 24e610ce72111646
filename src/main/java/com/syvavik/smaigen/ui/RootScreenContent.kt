/*
 * Renders the main content area under a scaffold. An instance holds the shared AppState. When it
 * is invoked with the scaffold's inner padding, it draws one screen chosen from app.current, which
 * it reads during composition. Routes without data map to screens that take no argument, while the
 * open-item routes pass their carried value to a detail screen.
 */
package com.syvavik.smaigen.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.syvavik.smaigen.ui.screens.AccountScreen
import com.syvavik.smaigen.ui.screens.BackupItemScreen
import com.syvavik.smaigen.ui.screens.BackupScreen
import com.syvavik.smaigen.ui.screens.CreateScreen
import com.syvavik.smaigen.ui.screens.DeviceInfoScreen
import com.syvavik.smaigen.ui.screens.HistoryScreen
import com.syvavik.smaigen.ui.screens.JobScreen
import com.syvavik.smaigen.ui.screens.PermissionsScreen
import com.syvavik.smaigen.ui.screens.TemplateScreen
import com.syvavik.smaigen.ui.screens.TemplatesScreen
import com.syvavik.smaigen.ui.screens.UpdatesScreen

// Scaffold body: shows the screen for the app's current route.
internal class RootScreenContent(
    private val app: AppState,
) {
    /**
     * The operator lets a holder call the instance like a composable function, for example
     * content(pad) from a scaffold body.
     */
    @Composable
    operator fun invoke(
        pad: PaddingValues,
    ) {
        // Padding comes before fillMaxSize, so the box fills the whole slot while its children sit
        // inside the scaffold's insets.
        Box(
            Modifier
                .padding(pad)
                .fillMaxSize(),
            contentAlignment =
                Alignment.TopStart,
        ) {
            // Binding the route to a val lets the is-branches smart-cast it and read t, id or
            // item.
            when (val route = app.current) {
                Route.Templates -> TemplatesScreen()
                Route.Create -> CreateScreen()
                Route.History -> HistoryScreen()
                Route.Backup -> BackupScreen()
                Route.Account -> AccountScreen()
                is Route.TemplateOpen -> TemplateScreen(route.t)
                is Route.JobOpen -> JobScreen(route.id)
                is Route.BackupOpen -> BackupItemScreen(route.item)
                Route.Updates -> UpdatesScreen()
                Route.Permissions -> PermissionsScreen()
                Route.DeviceInfo -> DeviceInfoScreen()
            }
        }
    }
}

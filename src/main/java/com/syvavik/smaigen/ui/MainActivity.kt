/*
 * Hosts the app's Compose UI in a single activity and sets up its top-level navigation.
 * MainActivity keeps the "open" intent extra in Compose state and passes it to Root. Root shows
 * the login screen until signed in, then builds one AppState, runs startup loading and scheduling
 * once, and routes system back through that state's stack and tab. A user who must change password
 * sees only the password dialog; otherwise permission-filtered tabs appear as a side rail on wide
 * screens or a bottom bar on narrow ones.
 */
package com.syvavik.smaigen.ui

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.AutoAwesomeMosaic
import androidx.compose.material.icons.outlined.CloudUpload
import androidx.compose.material.icons.outlined.History
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.syvavik.smaigen.App
import com.syvavik.smaigen.backup.BackupWorker
import com.syvavik.smaigen.data.Api
import com.syvavik.smaigen.data.DeviceReport
import com.syvavik.smaigen.ui.screens.LoginScreen
import com.syvavik.smaigen.ui.screens.PasswordDialog
import com.syvavik.smaigen.update.Updater
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /** Value of the "open" intent extra; cleared once Root has handled it. */
    internal var openExtra by mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        App.ensure(this)
        // Dark system-bar style with a transparent scrim for both bars.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
        )
        // Null when the launch intent lacks the extra.
        openExtra = intent?.getStringExtra("open")
        // Root reads openExtra through this lambda, so later changes from onNewIntent recompose
        // it; the reset callback lets a repeat of the same value change the effect key again.
        setContent { SmTheme { Root(openExtra) { openExtra = null } } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the pending extra for an already-running activity; an intent without the extra
        // sets it to null.
        openExtra = intent.getStringExtra("open")
    }
}

/**
 * There is no default instance: reading it outside a CompositionLocalProvider throws.
 */
val LocalApp = staticCompositionLocalOf<AppState> { error("no app state") }

@Composable
internal fun Root(openExtra: String?, onConsumed: () -> Unit) {
    val context = LocalContext.current
    val signedIn by Api.signedIn.collectAsStateWithLifecycle()
    if (!signedIn) {
        LoginScreen()
        return
    }
    // This sits after the sign-in return, so signing out drops this AppState from composition and
    // the next sign-in starts a fresh one.
    val app = remember { AppState() }
    val scope = rememberCoroutineScope()
    // Keyed on Unit, so it runs once each time this branch enters composition; the user is
    // refreshed before the catalog loads, and both swallow their own failures.
    LaunchedEffect(Unit) {
        app.refreshMe()
        app.loadCatalog()
        DeviceReport.report(context)
        // Schedule the background backup worker and the update check.
        BackupWorker.schedule(context)
        Updater.schedule(context)
    }
    // An "updates" launch extra opens the Updates page under the Account tab.
    LaunchedEffect(openExtra) {
        // Only the value "updates" is acted on; any other value is left unconsumed.
        if (openExtra == "updates") {
            app.go(Route.Account)
            app.push(Route.Updates)
            onConsumed()
        }
    }

    // System back steps out of the current nav stack instead of leaving the app.
    // Off only when the user sits at the plain Templates root, so a root-level
    // back closes the app. `app.pop() == false` means the stack was empty —
    // fall back to the Templates tab.
    val canGoBack = app.stack.isNotEmpty() || app.tab != Route.Templates
    BackHandler(enabled = canGoBack) {
        if (!app.pop()) app.go(Route.Templates)
    }

    val user = app.user
    // This branch returns before the main provider, so it provides LocalApp itself. After the
    // dialog completes, refreshMe reloads the user, and once mustChangePassword is false the
    // normal layout composes.
    if (user != null && user.mustChangePassword) {
        CompositionLocalProvider(LocalApp provides app) {
            Box(Modifier.fillMaxSize().background(bg)) {
                PasswordDialog(required = true) {
                    scope.launch { app.refreshMe() }
                }
            }
        }
        return
    }

    // A tab is kept if it needs no permission, if no user is loaded yet, or if user.can grants it.
    // For example, a user without "backup.use" sees four tabs, and Account always stays.
    val tabs = listOf(
        Tab(Route.Templates, "Templates", Icons.Outlined.AutoAwesomeMosaic, "templates.use"),
        Tab(Route.Create, "Create", Icons.Outlined.AutoAwesome, "generate"),
        Tab(Route.History, "History", Icons.Outlined.History, "generate"),
        Tab(Route.Backup, "Backup", Icons.Outlined.CloudUpload, "backup.use"),
        Tab(Route.Account, "Account", Icons.Outlined.AccountCircle, null),
    ).filter { it.perm == null || user == null || user.can(it.perm) }

    // Screens 600dp wide or more get a left NavigationRail and no bottom bar; narrower ones get
    // the bottom NavigationBar instead, both built from the same tabs list.
    val wide = LocalConfiguration.current.screenWidthDp >= 600
    CompositionLocalProvider(LocalApp provides app) {
        Row(Modifier.fillMaxSize()) {
            if (wide) {
                NavigationRail(
                    Modifier.fillMaxHeight(),
                    containerColor = Color(0xFF0D0D0F),
                ) {
                    // Selecting a tab goes through go, which clears the stack, so switching tabs
                    // discards pushed screens.
                    tabs.forEach { t ->
                        NavigationRailItem(
                            selected = app.tab == t.route,
                            onClick = { app.go(t.route) },
                            icon = { Icon(t.icon, t.label) },
                            label = { Text(t.label) },
                        )
                    }
                }
            }
            // weight(1f) gives the Scaffold all the width left beside the rail, and its content
            // receives the Scaffold's inner padding.
            Scaffold(
                Modifier.weight(1f),
                bottomBar = {
                    if (!wide) {
                        NavigationBar(containerColor = bg) {
                            tabs.forEach { t ->
                                NavigationBarItem(
                                    selected = app.tab == t.route,
                                    onClick = { app.go(t.route) },
                                    icon = { Icon(t.icon, t.label) },
                                    label = { Text(t.label) },
                                )
                            }
                        }
                    }
                },
                containerColor = bg,
            ) { padding ->
                RootScreenContent(app)(padding)
            }
        }
    }
}

/**
 * Top bar for screens: the optional back arrow pops one route from the shared stack, and with an
 * empty stack that pop does nothing. Zero window insets keep the bar from adding its own
 * system-bar padding.
 */
@Composable
fun Header(
    title: String,
    back: Boolean = false,
    actions: @Composable RowScope.() -> Unit = {},
) {
    // Must be called under a LocalApp provider, as Root sets up.
    val app = LocalApp.current
    TopAppBar(
        title = { Text(title, maxLines = 1) },
        navigationIcon = {
            if (back) IconButton({ app.pop() }) {
                Icon(Icons.AutoMirrored.Outlined.ArrowBack, "Back")
            }
        },
        actions = actions,
        windowInsets = WindowInsets(0, 0, 0, 0),
        colors = TopAppBarDefaults.topAppBarColors(containerColor = bg),
    )
}

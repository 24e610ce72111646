package com.syvavik.smaigen.ui

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.syvavik.smaigen.App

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
        // Held in Compose state so that clearing or replacing it recomposes Root.
        openExtra = intent?.getStringExtra("open")
        // The callback resets the extra to null so a later recomposition does not act on it again.
        setContent { SmTheme { Root(openExtra) { openExtra = null } } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // An intent without the extra sets this to null and drops any unhandled value.
        openExtra = intent.getStringExtra("open")
    }
}

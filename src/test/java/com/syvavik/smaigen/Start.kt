package com.syvavik.smaigen

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start in its host here (`mvn -B test -Dtest=Start`): the stand-in server and media
 * store come up, Android starts App and MainActivity from the manifest, and what the screen shows
 * is saved as target/start-login.png; signing in as a seeded user then saves target/start-templates.png.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h800dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @get:Rule(order = 0) val host = Host()
    @get:Rule(order = 1) val ui = appRule()

    @Test
    fun start() {
        ui.onNodeWithText("Sign in with the account your admin gave you.").assertExists()
        Host.snap(ui.activity, "start-login")
        ui.onNodeWithText("Server: ", substring = true).performClick()
        ui.onNodeWithText("Server address").performTextReplacement(Host.server.url)
        ui.onNodeWithText("Username").performTextInput("ana")
        ui.onNodeWithText("Password").performTextInput("ana-secret-1")
        ui.onNodeWithText("Sign in").performClick()
        ui.waitUntil(20_000) { ui.onAllNodes(hasText("Studio portrait")).fetchSemanticsNodes().isNotEmpty() }
        Host.snap(ui.activity, "start-templates")
    }
}

/*
 * Drives the sign-in screen with ana's credentials against the test server. It checks where each
 * outcome leads: the tabs, the server's error text, the refused http address and the
 * unreachable-server message. It also checks what Api.prefs and the server's device list hold
 * afterwards. The helper signIn does the same steps each time, so the tests differ only in the
 * password and address.
 */
package com.syvavik.smaigen

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.syvavik.smaigen.data.Api
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Job 1: sign in, and the sign-in screen's address check and error texts. */
@RunWith(AndroidJUnit4::class)
class SignInTest {
    /**
     * Host() is given no user name here, so the app starts on the sign-in screen this file drives.
     */
    @get:Rule(order = 0) val host = Host()
    @get:Rule(order = 1) val ui = appRule()

    /**
     * Opens the address field by the Server: prefix and replaces its text, then types the
     * credentials and submits.
     */
    private fun signIn(password: String, server: String = Host.server.url) {
        ui.tap("Server: ", substring = true)
        ui.onNodeWithText("Server address").performTextReplacement(server)
        ui.onNodeWithText("Username").performTextInput("ana")
        ui.onNodeWithText("Password").performTextInput(password)
        ui.tap("Sign in")
    }

    @Test
    fun rightCredentialsOpenTheTabs() {
        signIn("ana-secret-1")
        ui.waitText("Studio portrait")
        ui.onNodeWithText("Account").assertExists()
        assertTrue(Api.prefs.signedIn)
        // The device the server registered carries the id the app stored.
        assertEquals(Api.prefs.deviceId, Host.server.state("devices").single().getString("id"))
    }

    @Test
    fun wrongPasswordShowsTheServersMessage() {
        signIn("nope")
        ui.waitText("Wrong username or password")
        assertFalse(Api.prefs.signedIn)
    }

    @Test
    fun plainHttpIsRefused() {
        signIn("ana-secret-1", server = "http://localhost:8080")
        // The address is refused before any request, so no device reaches the server.
        ui.waitText("The server address must start with https://")
        assertTrue(Host.server.state("devices").isEmpty())
    }

    @Test
    fun unreachableServerIsNamed() {
        // Nothing listens on port 1.
        signIn("ana-secret-1", server = "https://localhost:1")
        ui.waitText("Can't reach the server.")
    }
}

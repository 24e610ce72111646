/*
 * Drives the account pages through the app's UI, then checks what the server stored or what
 * Api.prefs holds, not only what the screen shows. Host here has no user, so each test signs in
 * itself while MainActivity is already up, and the UI follows Api.signedIn. Every UI step waits
 * for its text with waitText or until, because the app's requests finish off the main thread.
 */
package com.syvavik.smaigen

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.syvavik.smaigen.data.Api
import com.syvavik.smaigen.data.DeviceReport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Jobs 2, 11, 13 and 14: password, account, permissions, device info. */
@RunWith(AndroidJUnit4::class)
// A text field in a dialog never lets Compose idle when the qualifiers set a screen size (Robolectric #8460).
@Config(qualifiers = "en")
class AccountTest {
    /**
     * Order 0 puts the Host rule outside the compose rule, so the server, media store and
     * WorkManager are set up before the activity starts.
     */
    @get:Rule(order = 0) val host = Host()
    @get:Rule(order = 1) val ui = appRule()

    /**
     * Reads a user record straight from the server's state; single fails the test if the name is
     * missing or repeated.
     */
    private fun user(name: String) = Host.server.state("users").single { it.getString("username") == name }

    @Test
    fun aForcedPasswordChangeLetsTheUserIn() {
        // This seeded account must change its password at sign-in, so the change form shows before
        // any other screen.
        host.signIn("ben", "ben-first-1")
        ui.waitText("Choose a new password")
        ui.onNodeWithText("Current password").performTextInput("ben-first-1")
        // "short" is under the 8-character minimum, so the first Save must be refused with the
        // message waited for below.
        ui.onNodeWithText("New password").performTextInput("short")
        ui.tap("Save")
        ui.waitText("The new password needs at least 8 characters")
        // The replacement clears the refused text; performTextInput would append to it.
        ui.onNodeWithText("New password").performTextReplacement("ben-better-2")
        ui.tap("Save")
        ui.waitText("Studio portrait")
        // The new password and the cleared flag are both checked on the server, so a form that
        // only closes without saving would fail here.
        assertEquals("ben-better-2", user("ben").getString("password"))
        assertFalse(user("ben").getBoolean("must_change_password"))
    }

    @Test
    fun accountOpensItsPagesAndSignsOut() {
        host.signIn("ana", "ana-secret-1")
        ui.tap("Account")
        ui.waitText("Ana Ruiz")
        ui.waitText("ana · admin")
        // Each pair is a row to tap and a text its page must show; the account page must show
        // again after Back, so every row is opened from the same screen.
        for ((row, shows) in listOf("Updates" to "Installed version", "Permissions" to "Photos and videos", "Device info" to "Device id")) {
            ui.tap(row)
            ui.waitText(shows)
            ui.tapBack()
            ui.waitText("Ana Ruiz")
        }
        ui.tap("Change password")
        ui.waitText("Current password")
        ui.tap("Cancel")
        ui.tap("Sign out")
        ui.waitText("Sign in with the account your admin gave you.")
        // Signing out must also clear the stored session, not just show the sign-in screen.
        assertFalse(Api.prefs.signedIn)
    }

    @Test
    fun permissionsAskForWhatIsMissing() {
        host.signIn("ana", "ana-secret-1")
        ui.tap("Account")
        ui.tap("Permissions")
        ui.waitText("Not allowed")
        ui.tap("Allow")
        // Robolectric records the permission request instead of showing a dialog; the test grants
        // the permissions and then delivers the result to the activity itself.
        val asked = shadowOf(ui.activity).lastRequestedPermission
        assertTrue(Manifest.permission.READ_MEDIA_IMAGES in asked.requestedPermissions)
        host.grantMedia()
        ui.runOnUiThread {
            ui.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        }
        ui.waitText("Allowed")
        // The photos flag of the device report reaches the server in the background after the
        // grant, so it is polled.
        ui.until { Host.server.state("devices").single().getJSONObject("report").optBoolean("photos") }
    }

    @Test
    fun deviceInfoShowsWhatTheServerReceives() {
        host.signIn("ana", "ana-secret-1")
        ui.tap("Account")
        ui.tap("Device info")
        // The shown device id must be the one the sign-in stored in prefs.
        ui.waitText(Api.prefs.deviceId!!)
        ui.waitText(DeviceReport.json(host.ctx).getString("model"))
        // The report sent to the server must carry the app version "1.0.1"; it is polled because
        // it arrives in the background.
        ui.until { Host.server.state("devices").single().optJSONObject("report")?.optString("app_version") == "1.0.1" }
    }
}

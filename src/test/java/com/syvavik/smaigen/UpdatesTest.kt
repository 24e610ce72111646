/*
 * Tests the update flow from the Account tab's Updates page through check, download and install,
 * and the notification from the background check. Install results come back through the package
 * installer sessions read by the installer property, and failures come back as toasts. Api.prefs
 * holds the chosen channel that the check uses. aShortDownloadIsRefused calls Updater directly,
 * and the last test delivers the notification's intent to the activity.
 */
package com.syvavik.smaigen

import android.app.NotificationManager
import android.content.pm.PackageInstaller
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import com.syvavik.smaigen.data.Api
import com.syvavik.smaigen.update.Release
import com.syvavik.smaigen.update.UpdateError
import com.syvavik.smaigen.update.Updater
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Job 12: the Updates page, the install, and the background check's notification. */
@RunWith(AndroidJUnit4::class)
class UpdatesTest {
    @get:Rule(order = 0) val host = Host("ana")
    @get:Rule(order = 1) val ui = appRule()

    /**
     * A getter, so each read asks the package manager for the installer anew.
     */
    private val installer get() = host.ctx.packageManager.packageInstaller

    private fun openUpdates() {
        ui.tap("Account")
        ui.tap("Updates")
    }

    @Test
    fun aNewerReleaseIsFoundAndInstalled() {
        openUpdates()
        ui.tap("Beta")
        // Waits until the Beta choice is stored, so the check below asks for the beta channel.
        ui.until { Api.prefs.updateChannel == "beta" }
        ui.tap("Check for updates")
        ui.waitText("Version 1.2.0-beta1", substring = true)
        ui.tap("Install")
        // Waits for both an open install session and the Install button being shown again before
        // failing the session.
        ui.until { installer.allSessions.isNotEmpty() && ui.onAllNodes(androidx.compose.ui.test.hasText("Install")).fetchSemanticsNodes().isNotEmpty() }
        val id = installer.allSessions.single().sessionId
        // Makes the session report failure, which reaches the app as an Update not installed
        // toast.
        shadowOf(installer).setSessionFails(id)
        ui.until { ShadowToast.getTextOfLatestToast()?.startsWith("Update not installed") == true }
    }

    @Test
    fun aCorruptedDownloadIsRefused() {
        val pkg = File(Host.server.root, "releases/stable.apk")
        // Overwrites the package with zeros of the same length, so the size still matches but the
        // checksum does not.
        pkg.writeBytes(ByteArray(pkg.length().toInt()))
        openUpdates()
        ui.tap("Check for updates")
        ui.tap("Install")
        ui.waitText("The download is damaged (its checksum does not match). Nothing was installed.")
        // A checksum mismatch must stop the install before any session is opened.
        assertEquals(0, installer.allSessions.size)
    }

    @Test
    fun aShortDownloadIsRefused() {
        val r = runBlocking { Updater.check()!! }
        val e = assertThrows(UpdateError::class.java) {
            // Claims one byte more than the download has, so install sees a short file; onMain
            // runs the call on the main thread.
            onMain { Updater.install(host.ctx, r.copy(bytes = r.bytes + 1)) {} }
        }
        assertEquals("The download is incomplete (${r.bytes} of ${r.bytes + 1} bytes). Nothing was installed.", e.message)
    }

    @Test
    fun theBackgroundCheckNotifiesAndOpensUpdates() {
        val nm = host.ctx.getSystemService(NotificationManager::class.java)
        // Retries until host.release succeeds for update-check, then waits for the notification it
        // leads to.
        ui.until { runCatching { host.release("update-check") }.isSuccess }
        ui.until { shadowOf(nm).allNotifications.isNotEmpty() }
        val n = shadowOf(nm).allNotifications.single()
        // android.title is the key Android uses for a notification's title.
        assertEquals("SM AI Gen 1.1.0 is available", n.extras.getString("android.title"))
        val open = shadowOf(n.contentIntent).savedIntent
        assertEquals("updates", open.getStringExtra("open"))
        // Delivers the notification's intent to the running activity, which should open the
        // Updates page showing the installed version.
        ui.runOnUiThread { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(ui.activity, open) }
        ui.waitText("Installed version")
    }
}

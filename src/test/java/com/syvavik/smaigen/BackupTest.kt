/*
 * Exercises the Backup tab, the items it backed up and their use as references in Create, through
 * the UI and against the server's state. backedUp puts photos on the phone, grants media access,
 * turns the scope on in prefs and on the server, then runs the one-time backup work to its end, so
 * a test starts with items already stored. Thumbnails have no words, so they are found by the
 * thumbs matcher instead of by text.
 */
package com.syvavik.smaigen

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkManager
import com.syvavik.smaigen.backup.BackupWorker
import com.syvavik.smaigen.data.Api
import com.syvavik.smaigen.data.BackupScope
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Jobs 8 and 10: the Backup tab's settings and status, and the backed-up items. */
@RunWith(AndroidJUnit4::class)
class BackupTest {
    @get:Rule(order = 0) val host = Host("ana")
    @get:Rule(order = 1) val ui = appRule()

    /** Clickable nodes with neither text nor a description: the thumbnails of backed-up items. */
    private val thumbs = hasClickAction() and !isToggleable() and
        SemanticsMatcher("no words") { it.config.getOrNull(SemanticsProperties.Text) == null && it.config.getOrNull(SemanticsProperties.ContentDescription) == null }

    /**
     * The scope goes to both prefs and the server, since BackupWorkerTest shows a run fails when
     * the server's scope is off.
     */
    private fun backedUp(vararg names: String) {
        host.photos(*names)
        host.grantMedia()
        Api.prefs.scope = BackupScope(on = true)
        runBlocking { Api.obj("PUT", "/api/devices/me", JSONObject().put("backup_scope", Api.prefs.scope.toJson())) }
        // runNow only enqueues the work; runWork lifts its constraints through the test driver and
        // waits until it ends or is enqueued again.
        BackupWorker.runNow(host.ctx)
        host.runWork(BackupWorker.NOW)
    }

    /**
     * The scope as the server stored it for the one device the sign-in registered.
     */
    private fun serverScope() = Host.server.state("devices").single().getJSONObject("backup_scope")

    @Test
    fun settingsAreSavedAndBackUpNowRuns() {
        host.photos("a.jpg")
        host.grantMedia()
        ui.tap("Backup")
        ui.waitText("Last backup: never")
        // The first toggle on the tab is taken as the backup switch; turning it on must reach
        // prefs and server and arm the periodic work.
        ui.onAllNodes(isToggleable()).onFirst().performClick()
        ui.until { Api.prefs.scope.on && serverScope().optBoolean("on") }
        assertTrue(WorkManager.getInstance(host.ctx).getWorkInfosForUniqueWork(BackupWorker.PERIODIC).get().isNotEmpty())
        ui.tap("Chosen albums")
        ui.tap("Camera · 1")
        // The opt calls give null instead of throwing while the server has no albums yet, so until
        // keeps polling.
        ui.until { serverScope().optJSONArray("albums")?.optString(0) == "Camera" }
        // Comparing a whole BackupScope also checks that no other field moved away from its
        // defaults.
        assertEquals(BackupScope(on = true, mode = "albums", albums = listOf("Camera")), Api.prefs.scope)

        ui.tap("Back up now")
        // The button only enqueues the work; the test has to run it because the test WorkManager
        // holds it until its constraints are marked met.
        host.runWork(BackupWorker.NOW)
        ui.waitText("Last backup: done")
        // substring is needed because the line carries more after the count.
        ui.waitText("On the server · 1 items", substring = true)
        ui.waitText("1 of 1 known files backed up")
    }

    @Test
    fun aBackedUpItemOpensAndIsDeleted() {
        backedUp("a.jpg", "b.jpg")

        ui.tap("Backup")
        ui.waitText("On the server · 2 items", substring = true)
        // The grid's first thumbnail must open the item the server stored last, whose name is read
        // next.
        ui.onAllNodes(thumbs).onFirst().performClick()
        val name = Host.server.state("items").last().getString("name")
        ui.waitText(name)
        ui.onNodeWithContentDescription("Delete").performClick()
        ui.waitText("On the server · 1 items", substring = true)
        assertEquals(1, Host.server.state("items").size)
        // Deleting must remove exactly the opened item on the server and keep the other.
        assertTrue(Host.server.state("items").none { it.getString("name") == name })
    }

    @Test
    fun aBackedUpPhotoBecomesAReference() {
        backedUp("a.jpg")
        ui.tap("Create")
        ui.waitText("Sketch · Studio")
        // "Backup" is also the name of a bottom tab; leaving out the Tab role picks Create's
        // button that opens the picker.
        ui.onAllNodes(hasText("Backup") and hasClickAction() and !SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))
            .onFirst().performClick()
        ui.waitText("Pick from your backup")
        ui.waitNode(thumbs)
        ui.onAllNodes(thumbs).onFirst().performClick()
        // The Remove description appears once the reference is attached, so typing waits for it.
        ui.waitNode(hasContentDescription("Remove"))
        ui.onNode(hasText("Prompt") and hasSetTextAction()).performTextInput("a hat")
        ui.tap("Generate")
        ui.waitText("Done", substring = true)
        val item = Host.server.state("items").single()
        // The job's first reference must be the backed-up item's own server url.
        assertEquals(item.getString("url"), Host.server.state("jobs").single().getJSONObject("params").getJSONArray("refs").getString(0))
    }
}

package com.syvavik.smaigen

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.syvavik.smaigen.data.Api
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Jobs 6 and 7: the history, and one job's screen. */
@RunWith(AndroidJUnit4::class)
class HistoryTest {
    @get:Rule(order = 0) val host = Host("ana")
    @get:Rule(order = 1) val ui = appRule()

    private fun post(prompt: String) = runBlocking {
        Api.obj("POST", "/api/jobs", JSONObject().put("model", "sketch-1").put("prompt", prompt))
    }

    private fun x(text: String) = ui.onNodeWithText(text).fetchSemanticsNode().positionInRoot.x

    @Test
    fun historyListsNewestFirstAndOpensAJobOverIt() {
        Host.server.jobMillis = 0
        post("first boat")
        post("second boat")
        ui.tap("History")
        ui.waitText("first boat")
        assertTrue(x("second boat") < x("first boat"))
        ui.tap("first boat")
        ui.waitText("Done")
        ui.onNodeWithText("Use prompt").assertExists()
        ui.tapBack()
        ui.waitText("second boat")
    }

    @Test
    fun activeJobCanBeCancelledRetriedAndDeleted() {
        Host.server.jobMillis = 60_000
        post("slow boat")
        ui.tap("History")
        ui.tap("slow boat")
        ui.waitText("Waiting")
        ui.tap("Cancel")
        ui.waitText("Cancelled")
        ui.tap("Try again")
        ui.waitText("Waiting")
        assertEquals("queued", Host.server.state("jobs").single().getString("status"))
        ui.onNodeWithContentDescription("Delete").performClick()
        ui.tap("Delete")
        ui.waitText("Nothing yet")
        assertTrue(Host.server.state("jobs").isEmpty())
    }

    @Test
    fun doneJobIsSavedToThePhoneAndHandedToCreate() {
        Host.server.jobMillis = 0
        post("blue boat")
        ui.tap("History")
        ui.tap("blue boat")
        ui.tap("Save to phone")
        ui.until { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Saved to the phone's gallery", ShadowToast.getTextOfLatestToast())
        val saved = File(host.media, "Pictures/SM AI Gen").listFiles()!!.single()
        val output = Host.server.state("jobs").single().getJSONArray("outputs").getJSONObject(0).getString("url")
        assertArrayEquals(File(Host.server.root, output.removePrefix("/media/")).readBytes(), saved.readBytes())

        ui.tap("Use as reference")
        // A reference turns Create's plain image into an edit.
        ui.waitText("Retouch · Studio")
        ui.tap("History")
        ui.tap("blue boat")
        ui.tap("Use prompt")
        ui.waitText("Sketch · Studio")
        ui.waitText("blue boat")
    }
}

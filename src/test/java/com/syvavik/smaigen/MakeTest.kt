/*
 * Drives the signed-in app through its visible texts to browse templates, fill one in, attach a
 * phone photo and create a job freely. After each flow it checks what the server recorded through
 * Host.server.state and what Api.prefs kept. The only shared setup is the two rules, and their
 * order fields fix which one starts first. The helper gone waits for a text to leave the screen,
 * and waitText waits for one to appear.
 */
package com.syvavik.smaigen

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.syvavik.smaigen.data.Api
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Jobs 3, 4 and 5: browse templates, make from one, create freely. */
@RunWith(AndroidJUnit4::class)
class MakeTest {
    /**
     * In JUnit a lower rule order is an outer rule, so host sets up before the rule at order 1
     * starts the app and is torn down after it.
     */
    @get:Rule(order = 0) val host = Host("ana")
    @get:Rule(order = 1) val ui = appRule()

    /**
     * Polls for up to 10 000 ms until no node carries this text; waitUntil throws if the time runs
     * out, which fails the test.
     */
    private fun gone(text: String) = ui.waitUntil(10_000) { ui.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }

    @Test
    fun templatesAreGroupedAndFiltered() {
        // The number after the dot is the group's template count, so these lines expect two
        // templates in one group and one in the other.
        ui.waitText("Professional Photography · 2")
        ui.waitText("Creative Photography · 1")
        // The first node that accepts text input is taken as the search field; upper-case PRODUCT
        // still keeps Product shot, so the search is expected to ignore case.
        ui.onAllNodes(hasSetTextAction()).onFirst().performTextInput("PRODUCT")
        gone("Studio portrait")
        ui.waitText("Product shot")
        // Clears the search first, so only the Creative group choice filters what follows.
        ui.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement("")
        ui.tap("Creative")
        gone("Product shot")
        ui.waitText("Face aging")
    }

    @Test
    fun templateWithAPhoneReferenceStartsItsJob() {
        File(host.media, "Camera").mkdirs()
        // Writes 300 bytes (0, 1, … with each value wrapping in a byte, so 256 becomes 0) so the
        // media folder holds one non-empty photo.
        File(host.media, "Camera/face.jpg").writeBytes(ByteArray(300) { it.toByte() })
        ui.tap("Creative")
        ui.tap("Face aging")
        // This template needs a reference photo, so the make screen asks for photos before it can
        // generate.
        ui.waitText("Add photos first")
        ui.tap("Phone")
        val shadow = shadowOf(ui.activity)
        // Answers the picker the app started with RESULT_OK and a media URI with id 1, the first
        // id the media store hands out, which here is the only photo.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().setData(Uri.parse("content://media/external/images/media/1")))
        ui.tap("Generate")
        ui.waitText("Retouch")
        // single() also asserts that exactly one job reached the server.
        val job = Host.server.state("jobs").single().getJSONObject("params")
        assertEquals("The same person at age 70", job.getString("prompt"))
        assertEquals(1, job.getJSONArray("refs").length())
        // The uploaded ref name is compared after its first dash, so whatever prefix comes before
        // it is ignored and only the phone's file name must match.
        assertEquals("face.jpg", job.getJSONArray("refs").getString(0).substringAfter('-'))
        // Back goes to History, where the job was opened over.
        ui.onNodeWithText("Retouch").assertExists()
        // Leaving the job view is expected to land on History, not on the template screen.
        ui.tapBack()
        ui.waitText("History")
    }

    @Test
    fun templateHandsPromptToTheFullEditor() {
        ui.tap("Studio portrait")
        // Replacing the Who field re-renders the template prompt live; the next line waits for the
        // rendered text.
        ui.onNodeWithText("Who").performTextReplacement("a cat")
        ui.waitText("Studio portrait of a cat on a grey backdrop")
        ui.tap("Edit in full editor")
        ui.waitText("Create")
        ui.onNode(hasText("Prompt") and hasSetTextAction()).assertExists()
        ui.waitText("Studio portrait of a cat on a grey backdrop")
        // Opening the full editor from this template is expected to leave blur as the remembered
        // negative prompt.
        assertEquals("blur", Api.prefs.lastNeg)
    }

    @Test
    fun createStartsAJobAndOffersOfflineModelsDisabled() {
        ui.tap("Create")
        // The model picker's starting choice, which the job below records as sketch-1.
        ui.waitText("Sketch · Studio")
        ui.onNode(hasText("Prompt") and hasSetTextAction()).performTextInput("a red boat")
        ui.onNodeWithText("Can't have (optional)").performTextInput("fog")
        ui.tap("portrait")
        ui.tap("Generate")
        ui.waitText("Sketch")
        val job = Host.server.state("jobs").single()
        assertEquals("sketch-1", job.getString("model"))
        assertEquals("a red boat", job.getJSONObject("params").getString("prompt"))
        assertEquals("fog", job.getJSONObject("params").getString("negative_prompt"))
        assertEquals("portrait", job.getJSONObject("params").getJSONObject("options").getString("size"))
        // Generating remembers the negative prompt just typed, so the next editor can start from
        // it.
        assertEquals("fog", Api.prefs.lastNeg)

        ui.tap("Create")
        ui.tap("Video")
        ui.waitText("This server can't make video yet")
        // The or matcher finds the single action button whichever label it shows, and onNode fails
        // unless exactly one node matches.
        ui.onNode(hasText("Write a prompt") or hasText("Generate")).assertIsNotEnabled()
    }
}

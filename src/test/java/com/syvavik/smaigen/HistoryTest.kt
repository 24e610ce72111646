/*
 * Checks the History list and one job's screen: order, cancel, retry and delete, saving an output
 * to the phone's gallery, and handing its prompt or image to Create. Jobs are posted straight to
 * the server through Api, and Host.server.jobMillis sets how long they stay active. Saves go into
 * the provider registered under "media"; the last test swaps in HeldGallery, whose first insert
 * waits so two saves overlap.
 */
package com.syvavik.smaigen

import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.ProviderInfo
import android.net.Uri
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.syvavik.smaigen.data.Api
import com.syvavik.smaigen.data.Output
import com.syvavik.smaigen.ui.screens.saveToPhone
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowToast
import stubs.media.MediaStoreStub
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/** Jobs 6 and 7: the history, and one job's screen. */
@RunWith(AndroidJUnit4::class)
class HistoryTest {
    @get:Rule(order = 0) val host = Host("ana")
    @get:Rule(order = 1) val ui = appRule()

    /**
     * Posts a job straight to the server, without going through Create.
     */
    private fun post(prompt: String) = runBlocking {
        Api.obj("POST", "/api/jobs", JSONObject().put("model", "sketch-1").put("prompt", prompt))
    }

    /**
     * A text's horizontal place in the root, used to tell which of two cards in a row comes first.
     */
    private fun x(text: String) = ui.onNodeWithText(text).fetchSemanticsNode().positionInRoot.x

    @Test
    fun historyListsNewestFirstAndOpensAJobOverIt() {
        Host.server.jobMillis = 0
        post("first boat")
        post("second boat")
        ui.tap("History")
        ui.waitText("first boat")
        // The newer job must sit to the left of the older one.
        assertTrue(x("second boat") < x("first boat"))
        ui.tap("first boat")
        ui.waitText("Done")
        ui.onNodeWithText("Use prompt").assertExists()
        ui.tapBack()
        ui.waitText("second boat")
    }

    @Test
    fun activeJobCanBeCancelledRetriedAndDeleted() {
        // Sixty seconds keeps the job waiting for the whole test, so Cancel is offered.
        Host.server.jobMillis = 60_000
        post("slow boat")
        ui.tap("History")
        ui.tap("slow boat")
        ui.waitText("Waiting")
        ui.tap("Cancel")
        ui.waitText("Cancelled")
        ui.tap("Try again")
        ui.waitText("Waiting")
        // Try again must queue the same job again on the server, since single fails on a second
        // one.
        assertEquals("queued", Host.server.state("jobs").single().getString("status"))
        ui.onNodeWithContentDescription("Delete").performClick()
        // The icon opens a confirmation, and this tap confirms it.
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
        // The save reports through a toast; until waits for any toast, and its text is checked
        // next.
        ui.until { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Saved to the phone's gallery", ShadowToast.getTextOfLatestToast())
        // The saved file must equal the served output byte for byte; the output's url maps to a
        // file under the server's root once "/media/" is removed.
        val saved = File(host.media, "Pictures/SM AI Gen").listFiles()!!.single()
        val output = Host.server.state("jobs").single().getJSONArray("outputs").getJSONObject(0).getString("url")
        assertArrayEquals(File(Host.server.root, output.removePrefix("/media/")).readBytes(), saved.readBytes())

        ui.tap("Use as reference")
        // A reference turns Create's plain image into an edit.
        ui.waitText("Retouch · Studio")
        ui.tap("History")
        ui.tap("blue boat")
        // Use prompt returns to the plain Create mode with the prompt filled in.
        ui.tap("Use prompt")
        ui.waitText("Sketch · Studio")
        ui.waitText("blue boat")
    }

    @Test
    fun saveThatFailsShowsWhyAndKeepsTheAppUp() {
        Host.server.jobMillis = 0
        post("lost boat")
        val output = Host.server.state("jobs").single().getJSONArray("outputs").getJSONObject(0).getString("url")
        // With the served file deleted, the download fails; its error must reach a toast while the
        // job screen stays.
        File(Host.server.root, output.removePrefix("/media/")).delete()
        ui.tap("History")
        ui.tap("lost boat")
        ui.tap("Save to phone")
        ui.until { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Not found", ShadowToast.getTextOfLatestToast())
        ui.waitText("Use prompt")
    }

    /** The media store, whose first insert waits until [open] is counted down. */
    private class HeldGallery(val store: MediaStoreStub, val held: CountDownLatch, val open: CountDownLatch) : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = store.query(uri, p, s, a, o)
        override fun getType(uri: Uri) = store.getType(uri)
        override fun insert(uri: Uri, values: ContentValues?): Uri {
            if (held.count > 0) { held.countDown(); open.await() }
            return store.insert(uri, values)
        }
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = store.update(uri, v, s, a)
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = store.delete(uri, s, a)
        override fun openFile(uri: Uri, mode: String) = store.openFile(uri, mode)
    }

    @Test
    fun twoSavesAtOnceEachKeepTheirOwnOutput() {
        Host.server.jobMillis = 0
        post("red boat")
        post("green boat")
        val outputs = Host.server.state("jobs").map { it.getJSONArray("outputs").getJSONObject(0).getString("url") }
        val held = CountDownLatch(1)
        val open = CountDownLatch(1)
        HeldGallery(MediaStoreStub(host.media), held, open).also {
            // Registering under the same authority replaces the store Host registered, for this
            // test only.
            it.attachInfo(host.ctx, ProviderInfo().apply { authority = "media" })
            ShadowContentResolver.registerProviderInternal("media", it)
        }
        // The first save has its download and waits to go into the gallery while the second runs.
        var first: Result<Any?>? = null
        val t = thread { first = runCatching { runBlocking { saveToPhone(host.ctx, Output("image", outputs[0], 0, 0)) } } }
        // Waits until the first save is paused in its insert, so the second save runs from start
        // to end during that pause.
        assertTrue(held.await(10, TimeUnit.SECONDS))
        Thread.sleep(2) // the gallery names a save by its millisecond
        runBlocking { saveToPhone(host.ctx, Output("image", outputs[1], 0, 0)) }
        open.countDown()
        // join gives up after ten seconds; a save still running then makes first null, and the !!
        // below fails the test.
        t.join(10_000)
        first!!.getOrThrow()
        val saved = File(host.media, "Pictures/SM AI Gen").listFiles()!!.map { it.readBytes().toList() }.toSet()
        val sent = outputs.map { File(Host.server.root, it.removePrefix("/media/")).readBytes().toList() }.toSet()
        // Sets of byte lists ignore order, yet differ if one save's file ended up with the other's
        // bytes or if one output is missing.
        assertEquals(sent, saved)
    }
}

/*
 * Checks what the application's start-up leaves in place: its notification channels, the unique
 * works it arms, and an image loader that sends the signed-in session with each request.
 */
package com.syvavik.smaigen

import android.app.NotificationManager
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkManager
import coil.request.ImageRequest
import coil.request.SuccessResult
import com.syvavik.smaigen.backup.BackupWorker
import com.syvavik.smaigen.data.Api
import com.syvavik.smaigen.data.BackupScope
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/** Job 15: what App.onCreate sets up. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    @get:Rule val host = Host("ana")

    /**
     * Blocks on WorkManager's future for the infos of one unique work name; an empty list means
     * the work was never enqueued.
     */
    private fun unique(name: String) = WorkManager.getInstance(host.ctx).getWorkInfosForUniqueWork(name).get()

    @Test
    fun startMakesChannelsArmsTheWorkersAndLoadsImagesWithTheToken() {
        val nm = host.ctx.getSystemService(NotificationManager::class.java)
        // The set must match exactly, so an extra or missing channel fails the test.
        assertEquals(setOf(App.CH_BACKUP, App.CH_UPDATES, App.CH_RESULTS), nm.notificationChannels.map { it.id }.toSet())

        // The next start of a signed-in user with backup on arms both workers.
        Api.prefs.scope = BackupScope(on = true)
        // onCreate runs again by hand so it sees the backup scope just turned on; the earlier
        // start ran with backup off.
        host.ctx.onCreate()
        assertTrue(unique(BackupWorker.PERIODIC).isNotEmpty())
        // "update-check" is the unique name Updater.schedule enqueues under, and it cancels that
        // work when automatic checks are off.
        assertTrue(unique("update-check").isNotEmpty())

        // With jobMillis at 0 the job is read right after posting and must already list its
        // output.
        Host.server.jobMillis = 0
        val url = runBlocking {
            val job = Api.obj("POST", "/api/jobs", JSONObject().put("model", "sketch-1").put("prompt", "a kite"))
            Api.getObj("/api/jobs/" + job.getString("id")).getJSONArray("outputs").getJSONObject(0).getString("url")
        }
        // The loader runs on the main thread through onMain, as the app's screens use it.
        val image = onMain { host.ctx.newImageLoader().execute(ImageRequest.Builder(host.ctx).data(Api.url(url)).build()) }
        assertTrue(image is SuccessResult)
        // A width of 512 shows the output's bytes were fetched and decoded, which needs the
        // session the loader sends.
        assertEquals(512, (image as SuccessResult).drawable.intrinsicWidth)
        // Without the app's client the same address is refused.
        assertEquals(401, OkHttpClient().newCall(Request.Builder().url(Api.url(url)).build()).execute().code)
    }
}

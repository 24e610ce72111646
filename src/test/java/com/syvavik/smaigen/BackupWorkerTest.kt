/*
 * Runs BackupWorker through WorkManager's test driver and checks its final state, what it records
 * in Api.prefs.lastBackup and what the server stored. Each test first arranges photos, media
 * permission and the backup scope, because the outcome of a run depends on all three. run enqueues
 * the one-time work and returns once it has finished or been enqueued again for a retry.
 */
package com.syvavik.smaigen

import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkInfo.State
import com.syvavik.smaigen.backup.BackupWorker
import com.syvavik.smaigen.backup.MediaScanner
import com.syvavik.smaigen.backup.SyncDb
import com.syvavik.smaigen.data.Api
import com.syvavik.smaigen.data.BackupScope
import kotlinx.coroutines.runBlocking
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import java.io.File
import java.security.MessageDigest

/** Job 9: BackupWorker run by WorkManager against the stand-in server and media store. */
@RunWith(AndroidJUnit4::class)
class BackupWorkerTest {
    @get:Rule val host = Host("ana")

    /**
     * With onServer false only the phone has the scope on, while the server keeps it off.
     */
    private fun scopeOn(onServer: Boolean = true) {
        Api.prefs.scope = BackupScope(on = true)
        if (onServer) runBlocking { Api.obj("PUT", "/api/devices/me", JSONObject().put("backup_scope", Api.prefs.scope.toJson())) }
    }

    private fun run(): State {
        BackupWorker.runNow(host.ctx)
        // ENQUEUED comes back when the worker asked for a retry, since runWork stops waiting at
        // that point.
        return host.runWork(BackupWorker.NOW).state
    }

    private fun last(key: String) = Api.prefs.lastBackup.getString(key)

    @Test
    fun backsUpTheMediaInScopeAndSkipsWhatTheServerHas() {
        host.photos("a.jpg", "b.jpg", size = 300_000)
        host.grantMedia()
        scopeOn()
        assertEquals(State.SUCCEEDED, run())
        val items = Host.server.state("items")
        // Both sides are sorted because the order of uploads is not part of the check.
        assertEquals(listOf("b.jpg", "a.jpg").sorted(), items.map { it.getString("name") }.sorted())
        assertEquals("Camera", items[0].getString("album"))
        assertEquals("done", last("state"))
        assertEquals("2", last("uploaded"))
        assertEquals("done", Host.server.state("runs").single().getString("status"))
        // A run also adds its outcome to the device report on the server.
        assertTrue(Host.server.state("devices").single().getJSONObject("report").has("backup"))

        // This phone forgot what it sent; the server's hashes keep it from sending it again.
        SyncDb(host.ctx).resetAll()
        assertEquals(State.SUCCEEDED, run())
        assertEquals(2, Host.server.state("items").size)
        // runs[1] is the second run: both files count as skipped because the server already holds
        // their hashes.
        assertEquals(2, Host.server.state("runs")[1].getInt("skipped"))
    }

    @Test
    fun anUnfinishedUploadResumesWhereTheServerStopped() {
        host.photos("a.jpg")
        host.grantMedia()
        scopeOn()
        // The upload is opened with the file's lowercase hex SHA-256 and size, so the worker's run
        // can find it.
        val bytes = File(host.media, "Camera/a.jpg").readBytes()
        val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        runBlocking {
            val id = Api.obj("POST", "/api/backup/uploads", JSONObject().put("sha256", sha).put("bytes", bytes.size))
                .getString("upload_id")
            // Only the first 500 bytes are sent at offset 0; the item's size must still equal the
            // whole file, so the worker has to send the rest.
            Api.call("PUT", "/api/backup/uploads/$id?offset=0", bytes.copyOf(500).toRequestBody())
        }
        assertEquals(State.SUCCEEDED, run())
        assertEquals(bytes.size.toLong(), Host.server.state("items").single().getLong("bytes"))
    }

    @Test
    fun aFileThatFailedFiveTimesIsLeftOut() {
        host.photos("a.jpg")
        host.grantMedia()
        scopeOn()
        val m = MediaScanner.all(host.ctx).single()
        // With a hash stored and five failures recorded, the file must be left out while the run
        // still ends as done.
        SyncDb(host.ctx).apply { putSha(m, "0".repeat(64)); repeat(5) { markFailed(m, "broken") } }
        assertEquals(State.SUCCEEDED, run())
        assertTrue(Host.server.state("items").isEmpty())
        assertEquals("done", last("state"))
    }

    @Test
    fun withoutPhotoAccessItAsksForIt() {
        host.photos("a.jpg")
        scopeOn()
        // Missing photo access does not fail the work: it succeeds and records "needs_permission".
        assertEquals(State.SUCCEEDED, run())
        assertEquals("needs_permission", last("state"))
    }

    @Test
    fun scopeTurnedOffOnTheServerStopsTheRun() {
        host.photos("a.jpg")
        host.grantMedia()
        scopeOn(onServer = false)
        // The server's scope wins: the run fails and its run record on the server says failed too.
        assertEquals(State.FAILED, run())
        assertEquals("Backup is off for this phone", last("last_error"))
        assertEquals("failed", Host.server.state("runs").single().getString("status"))
    }

    @Test
    fun aFullQuotaIsTriedAgainLater() {
        // The default account is signed out first so another seeded account, whose backup space is
        // full, can sign in.
        Api.prefs.signOut()
        host.signIn("dan", "dan-secret-1")
        host.photos("a.jpg")
        host.grantMedia()
        scopeOn()
        // A full quota makes the worker ask for a retry, so the work is enqueued again instead of
        // finished.
        assertEquals(State.ENQUEUED, run())
        assertEquals("Your backup space is full", last("last_error"))
    }

    @Test
    fun anAccountWithoutBackupFails() {
        Api.prefs.signOut()
        host.signIn("cleo", "cleo-secret-1")
        host.photos("a.jpg")
        host.grantMedia()
        scopeOn()
        // An account without backup is a lasting failure, so the work ends FAILED and is not
        // retried.
        assertEquals(State.FAILED, run())
        assertEquals("Your account can't back up photos", last("last_error"))
    }

    @Test
    fun aRevokedSessionSignsThePhoneOut() {
        host.photos("a.jpg")
        host.grantMedia()
        scopeOn()
        // Logging out ends the session on the server while the phone still holds its token; the
        // next run must sign the phone out in prefs and in the observed flag and upload nothing.
        runBlocking { Api.obj("POST", "/api/auth/logout") }
        assertEquals(State.FAILED, run())
        assertFalse(Api.prefs.signedIn)
        assertFalse(Api.signedIn.value)
        assertTrue(Host.server.state("items").isEmpty())
    }
}

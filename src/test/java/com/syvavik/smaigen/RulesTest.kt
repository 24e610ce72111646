/*
 * Checks the rules the app's screens rest on, one part per test, without a UI rule. It covers the
 * R ids, template rendering and model catalog parsing, and reading jobs, users, releases and
 * backup scope from JSON. It also tests prefs that hold unreadable data, the media scan and album
 * order, and the sync database rows. The last tests cover API errors and sign-out on 401, and the
 * install receiver's reaction to each status. Only the Host rule is shared; most tests read files
 * it provides (host.media, host.ctx) and the server at Host.server.
 */
package com.syvavik.smaigen

import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Looper
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.syvavik.smaigen.backup.MediaScanner
import com.syvavik.smaigen.backup.SyncDb
import com.syvavik.smaigen.data.Api
import com.syvavik.smaigen.data.ApiError
import com.syvavik.smaigen.data.BackupScope
import com.syvavik.smaigen.data.GenModel
import com.syvavik.smaigen.data.Job
import com.syvavik.smaigen.data.Template
import com.syvavik.smaigen.data.User
import com.syvavik.smaigen.update.InstallReceiver
import com.syvavik.smaigen.update.Release
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The rules the jobs rest on, part by part. */
@RunWith(AndroidJUnit4::class)
class RulesTest {
    /**
     * Single rule, so there is no rule order to keep.
     */
    @get:Rule val host = Host("ana")

    @Test
    fun everyIdOfTheHandWrittenRIsInTheResourceTable() {
        val res = host.ctx.resources
        // Walks each nested class of R, such as its string or drawable table, and each static
        // field in it; getInt(null) reads the static id.
        for (type in R::class.java.declaredClasses) for (f in type.declaredFields) {
            val id = f.getInt(null)
            // Dots in resource entry names become underscores in R field names, so the entry name
            // is converted the same way before the compare.
            assertEquals(type.simpleName + "/" + f.name, res.getResourceTypeName(id) + "/" + res.getResourceEntryName(id).replace('.', '_'))
        }
    }

    @Test
    fun templateRenderFallsBackToEachFieldsDefault() {
        val t = Template.from(JSONObject("""{"prompt": "{{a}} in {{b}} with {{c}}", "fields": [
            {"key": "a", "default": "cat"}, {"key": "b", "type": "select", "choices": ["red", "blue"]}]}"""))
        // Trace: a is blank, so its default cat is used; green is not among b's choices, so the
        // first choice red is used; c has no field, so its placeholder stays as written.
        assertEquals("cat in red with {{c}}", t.render(mapOf("a" to "  ", "b" to "green")))
        assertEquals("dog in blue with {{c}}", t.render(mapOf("a" to "dog", "b" to "blue")))
        // A field without a label shows its key.
        assertEquals("a", t.fields[0].label)
    }

    @Test
    fun catalogAvailabilityRefsAndOptions() {
        // m1 says it is available but its provider p is not, so the model takes the provider's
        // state and reason; refs max is read from caps.refs for m1 (3) and from top-level refs for
        // m2 (2).
        val models = GenModel.catalog(JSONObject("""{"providers": [
            {"id": "p", "available": false, "reason": "down", "models": [
                {"id": "m1", "available": true, "caps": {"refs": {"max": 3}, "negative_prompt": "none"}}]},
            {"id": "q", "models": [
                {"id": "m2", "available": true, "refs": {"max": 2}, "caps": {"negative_prompt": "optional"},
                 "options": [{"key": "s", "choices": ["x", "y"]}, {"key": "free"}]},
                {"id": "m3"}]}]}""")).associateBy { it.id }
        assertFalse(models.getValue("m1").available)
        assertEquals("down", models.getValue("m1").reason)
        assertEquals(3, models.getValue("m1").refsMax)
        // A negative_prompt cap of none means no negative prompt, while optional means one is
        // allowed.
        assertFalse(models.getValue("m1").negative)
        assertTrue(models.getValue("m2").available)
        assertEquals(2, models.getValue("m2").refsMax)
        assertTrue(models.getValue("m2").negative)
        // The option free has no choices and is left out; s keeps its first choice, x, as its
        // default.
        assertEquals(listOf("s"), models.getValue("m2").options.map { it.key })
        assertEquals("x", models.getValue("m2").options[0].default)
        assertFalse(models.getValue("m3").available)
        // m3 has no available key and no refs, so it reads as unavailable with refsMax 0.
        assertEquals(0, models.getValue("m3").refsMax)
    }

    @Test
    fun jobUserAndReleaseReadTheServersJson() {
        // An unknown status reads as not active, a progress of NaN reads as 0.0, and the absolute
        // URL to another host is dropped from outputs while the /media/ path stays.
        val j = Job.from(JSONObject("""{"id": "j", "model": "m", "status": "odd", "progress": "NaN", "outputs": [
            {"type": "image", "url": "/media/a.png"}, {"type": "image", "url": "https://elsewhere/b.png"}]}"""))
        assertEquals("m", j.modelName)
        assertEquals(0.0, j.progress, 0.0)
        assertFalse(j.active)
        assertEquals(listOf("/media/a.png"), j.outputs.map { it.url })

        val u = User.from(JSONObject("""{"username": "u", "perms": ["generate"]}"""))!!
        assertEquals("u", u.name)
        assertTrue(u.can("generate"))
        // Permission names are matched with exact case.
        assertFalse(u.can("Generate"))

        // Unavailable means no release at all; a signer is lowercased, and a JSON null signer
        // stays null rather than the text null.
        assertNull(Release.from(JSONObject("""{"available": false, "version_name": "9"}""")))
        assertEquals("ab", Release.from(JSONObject("""{"available": true, "signer_sha256": "AB"}"""))!!.signer)
        assertNull(Release.from(JSONObject("""{"available": true, "signer_sha256": null}"""))!!.signer)
    }

    @Test
    fun scopeDefaultsAndUnreadablePrefs() {
        // With nothing stored the scope is off, covers all media with videos, and needs Wi-Fi but
        // not charging.
        assertEquals(BackupScope(on = false, mode = "all", albums = emptyList(), videos = true, wifiOnly = true, chargingOnly = false),
            BackupScope.from(null))
        val s = BackupScope.from(JSONObject("""{"on": true, "albums": ["A"]}"""))
        // Keys the JSON lacks take the constructor defaults, and toJson reads back to an equal
        // scope.
        assertEquals(BackupScope(on = true, albums = listOf("A")), s)
        assertEquals(s, BackupScope.from(s.toJson()))

        // What Prefs cannot parse reads as nothing stored.
        val key = MasterKey.Builder(host.ctx).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
        // Opens the same encrypted prefs file with the same schemes so the garbage lands where
        // Api.prefs reads; commit writes synchronously before the reads below.
        EncryptedSharedPreferences.create(host.ctx, "smaigen_secure", key,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM)
            .edit().putString("user", "{broken").putString("scope", "[").putString("last_backup", "x").commit()
        assertNull(Api.prefs.user)
        assertEquals(BackupScope(), Api.prefs.scope)
        assertEquals(0, Api.prefs.lastBackup.length())
    }

    @Test
    fun mediaScannerScopeAndAlbumOrder() {
        // Makes the album folder, writes size zero bytes, and sets the modified time age minutes
        // before a fixed instant (age 5 is 300 000 ms earlier).
        fun file(path: String, age: Long, size: Int = 10) = File(host.media, path).apply {
            parentFile!!.mkdirs(); writeBytes(ByteArray(size)); setLastModified(1_700_000_000_000 - age * 60_000)
        }
        file("Camera/c.jpg", 5)
        file("Trips/t1.jpg", 3)
        file("Trips/t2.jpg", 1)
        file("Trips/v.mp4", 2)
        file("Trips/empty.jpg", 0, size = 0)
        val trips = MediaScanner.inScope(host.ctx, BackupScope(mode = "albums", albums = listOf("Trips"), videos = false))
        // Albums mode with videos off keeps only Trips photos, newest first: t2 (1 minute old)
        // before t1 (3); the video and the empty file are left out.
        assertEquals(listOf("t2.jpg", "t1.jpg"), trips.map { it.name })
        // The default scope takes every album and videos, newest first: t2 (1), v (2), t1 (3), c
        // (5).
        assertEquals(listOf("t2.jpg", "v.mp4", "t1.jpg", "c.jpg"), MediaScanner.inScope(host.ctx, BackupScope()).map { it.name })
        // A mode that is neither all nor albums selects nothing.
        assertTrue(MediaScanner.inScope(host.ctx, BackupScope(mode = "other")).isEmpty())
        // Trips counts 3 of its 4 files, since the empty one is not counted.
        assertEquals(listOf("Camera" to 1, "Trips" to 3), MediaScanner.albums(host.ctx).map { it.name to it.count })
    }

    @Test
    fun syncDbKnowsOneVersionOfAFileAndCountsTries() {
        File(host.media, "Camera").mkdirs()
        File(host.media, "Camera/a.jpg").writeBytes(ByteArray(10))
        val m = MediaScanner.all(host.ctx).single()
        val db = SyncDb(host.ctx)
        db.putSha(m, "abc")
        // A 400-character error is accepted; each failure adds one try, so two calls give tries 2
        // and keep the sha.
        db.markFailed(m, "x".repeat(400))
        db.markFailed(m, "again")
        assertEquals(SyncDb.Row("abc", false, 2), db.get(m))
        // A row is tied to the file's modified time and size, so a change to either finds no row.
        assertNull(db.get(m.copy(modified = m.modified + 1)))
        assertNull(db.get(m.copy(size = m.size + 1)))
        db.markDone(m)
        assertEquals(1 to 1, db.counts())
        db.putSha(m, "def")
        // A new sha starts the file over: not done and zero tries.
        assertEquals(SyncDb.Row("def", false, 0), db.get(m))
    }

    @Test
    fun apiErrorsCarryTheServersTextAndA401SignsOut() {
        // Absolute URLs pass through unchanged, while paths are prefixed with the server address.
        assertEquals("https://x/y", Api.url("https://x/y"))
        assertEquals(Host.server.url + "/api/me", Api.url("/api/me"))
        // runBlocking lets the suspend call's ApiError reach assertThrows.
        val missing = assertThrows(ApiError::class.java) { runBlocking { Api.getObj("/api/nope") } }
        assertEquals(404, missing.code)
        assertEquals("No such endpoint: GET /api/nope", missing.message)
        assertEquals(missing.message, missing.body!!.getString("error"))
        // A 404 leaves the user signed in; only the 401 below signs out.
        assertTrue(Api.prefs.signedIn)

        runBlocking { Api.obj("POST", "/api/auth/logout") }
        val gone = assertThrows(ApiError::class.java) { runBlocking { Api.getObj("/api/me") } }
        assertEquals(401, gone.code)
        // The 401 clears both the stored flag and the observable one the screens read.
        assertFalse(Api.prefs.signedIn)
        assertFalse(Api.signedIn.value)
    }

    @Test
    fun installReceiverActsOnEachStatus() {
        // Sends an explicit broadcast to InstallReceiver, adding the status only when given, then
        // idles the main looper so the receiver has run before the asserts.
        fun send(status: Int?, extra: Intent.() -> Unit = {}) {
            val i = Intent(host.ctx, InstallReceiver::class.java).apply(extra)
            if (status != null) i.putExtra(PackageInstaller.EXTRA_STATUS, status)
            host.ctx.sendBroadcast(i)
            shadowOf(Looper.getMainLooper()).idle()
        }
        send(PackageInstaller.STATUS_FAILURE) { putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "no space") }
        assertEquals("Update not installed: no space", ShadowToast.getTextOfLatestToast())
        send(null)
        // With no status extra the receiver reports an unknown error.
        assertEquals("Update not installed: unknown error", ShadowToast.getTextOfLatestToast())
        send(PackageInstaller.STATUS_SUCCESS)
        // Success shows no toast, so the count stays at the two failures.
        assertEquals(2, ShadowToast.shownToastCount())
        send(PackageInstaller.STATUS_PENDING_USER_ACTION) { putExtra(Intent.EXTRA_INTENT, Intent("confirm.install")) }
        val started = shadowOf(host.ctx).nextStartedActivity
        assertEquals("confirm.install", started.action)
        // The confirm intent is started with FLAG_ACTIVITY_NEW_TASK, which Android needs to start
        // an activity from a context that is not an activity.
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }
}

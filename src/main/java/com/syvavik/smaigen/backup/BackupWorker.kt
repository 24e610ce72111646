/*
 * Runs photo and video backup as a WorkManager coroutine job. doWork takes a process-wide mutex,
 * and sync scans the in-scope media and drops items that SyncDb marks done or tried too often. It
 * then works through batches of 50: hash each file, ask the server in one request which hashes it
 * already holds, and upload the rest in resumable chunks. The counters on the worker feed both
 * report, which patches the server's run record when one was registered, and remember, which
 * writes the last state into prefs. The companion builds constraints and enqueues the periodic,
 * manual and new-media requests.
 */
package com.syvavik.smaigen.backup

import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build
import android.provider.MediaStore
import androidx.core.app.NotificationCompat
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.ForegroundInfo
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.syvavik.smaigen.App
import com.syvavik.smaigen.R
import com.syvavik.smaigen.data.Api
import com.syvavik.smaigen.data.ApiError
import com.syvavik.smaigen.data.BackupScope
import com.syvavik.smaigen.data.DeviceReport
import com.syvavik.smaigen.data.strings
import kotlinx.coroutines.sync.Mutex
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.FileInputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

/**
 * Backs up the photos and videos in the user's scope: one sync at a time,
 * uploads in resumable chunks, and records its state in prefs as it goes.
 *
 * Triggers: [NOW] (manual), [PERIODIC] (every few hours) and [NEW]
 * (a content-URI watch on the media store).
 */
class BackupWorker(ctx: Context, params: WorkerParameters) :
    CoroutineWorker(ctx, params) {

    /**
     * Application context, so the long-running work does not hold on to whatever context created
     * the worker.
     */
    private val ctx = ctx.applicationContext
    /**
     * Server id of this run; it stays null when registration throws, and report then does nothing.
     */
    private var runId: Long? = null
    /**
     * Per-run counters; WorkManager builds a new worker for each run, so each run starts from
     * zero.
     */
    private var uploaded = 0
    private var skipped = 0
    private var failed = 0
    private var bytes = 0L
    /**
     * Items not yet settled: set to the queue size and decremented as each item is skipped,
     * uploaded or failed.
     */
    private var pending = 0

    /**
     * App.ensure runs before anything reads Api.prefs. Being signed out or having backup off
     * returns success, because there is nothing to retry.
     */
    override suspend fun doWork(): Result {
        App.ensure(ctx)
        val prefs = Api.prefs
        val scope = prefs.scope
        if (!prefs.signedIn || !scope.on) return Result.success()

        // A content-URI trigger just told us something new arrived: make sure
        // the next one is already armed before we start uploading.
        if (TAG_NEW in tags) rearmNewMediaWatch(ctx, true)

        // One sync at a time.
        if (!lock.tryLock()) return Result.success()
        // The finally releases the mutex on every exit. An IOException thrown anywhere in sync,
        // including the "stopped" thrown by upload, becomes a paused state and a retry.
        return try {
            sync(scope)
        } catch (e: IOException) {
            report("paused", e.message)
            remember("paused", "Connection lost, will resume")
            Result.retry()
        } finally {
            lock.unlock()
        }
    }

    private suspend fun sync(scope: BackupScope): Result {
        // Without read access there is nothing to scan.
        if (!DeviceReport.media(ctx).any) {
            remember("needs_permission", "Allow access to photos and videos to back them up")
            return Result.success()
        }

        showForeground("Looking for new photos…", 0, 0)

        // Items whose row is done, or has reached MAX_TRIES (5) attempts, are left out. An item
        // with no row yet is always queued.
        val db = SyncDb(ctx)
        val found = MediaScanner.inScope(ctx, scope)
        val queue = found.filter { m ->
            val row = db.get(m)
            !(row != null && (row.done || row.tries >= MAX_TRIES))
        }
        pending = queue.size
        remember("running")

        // With nothing queued, no run is registered, but the device report and a success time are
        // still written.
        if (queue.isEmpty()) {
            remember("done", ok = true)
            DeviceReport.report(ctx)
            return Result.success()
        }

        // A failed run registration must not block a backup that would work.
        runId = runCatching {
            // runCatching turns a network error or bad reply into null, so the later report calls
            // become no-ops instead of aborting the backup.
            Api.obj("POST", "/api/backup/runs").optLong("run_id")
        }.getOrNull()

        // Batches of 50 bound the size of each check request.
        for (batch in queue.chunked(50)) {
            // 1. Identify. Hash whatever we have not hashed before.
            val shaByMedia = LinkedHashMap<LocalMedia, String>()
            for (m in batch) {
                // isStopped is polled between files, so a cancel or a lost constraint ends the run
                // within one file.
                if (isStopped) return pause()
                // A hash stored in SyncDb is reused, so a retried run does not read files again. A
                // new hash is stored only when hashing succeeded.
                val sha = db.get(m)?.sha ?: hash(m)?.also { db.putSha(m, it) }
                // An unreadable file counts as failed and stays out of the check request.
                if (sha == null) {
                    failed++; pending--
                    db.markFailed(m, "could not read the file")
                } else {
                    shaByMedia[m] = sha
                }
            }

            // 2. Ask the server which it already has, in one round trip.
            val have = Api.obj(
                "POST", "/api/backup/check",
                JSONObject().put("sha256", JSONArray(shaByMedia.values.toList())),
            ).optJSONArray("have")?.strings()?.toSet() ?: emptySet()

            // LinkedHashMap keeps scan order, so uploads follow the order MediaScanner returned.
            for ((m, sha) in shaByMedia) {
                if (isStopped) return pause()
                if (sha in have) {
                    db.markDone(m)               // already on the server
                    skipped++; pending--
                    continue
                }
                // Progress is settled over queued; for example, 3 uploaded, 1 skipped and 0 failed
                // of 50 shows 4/50.
                showForeground("Backing up ${m.name}", uploaded + skipped + failed, queue.size)
                try {
                    bytes += upload(m, sha)
                    db.markDone(m)
                    uploaded++
                } catch (e: ApiError) {
                    // 401, 403, the matching 409 and 507 end the whole run. 507 retries later, and
                    // the others fail without retry. Any other code fails only this file, and the
                    // loop goes on.
                    when {
                        e.code == 401 -> {
                            remember("failed", "Signed out")
                            return Result.failure()
                        }
                        e.code == 403 -> {
                            remember("failed", e.message)
                            report("failed", e.message)
                            return Result.failure()
                        }
                        // The scope was turned off or the credential revoked
                        // while we were working.
                        e.code == 409 && (e.message?.contains("Backup is off") == true
                            || e.message?.contains("revoked") == true) -> {
                            remember("failed", e.message)
                            report("failed", e.message)
                            return Result.failure()
                        }
                        e.code == 507 -> {
                            remember("failed", e.message)
                            report("failed", e.message)
                            return Result.retry()
                        }
                        else -> { failed++; db.markFailed(m, e.message ?: "error") }
                    }
                }
                // The Data set here is what observers of the work's progress read.
                pending--
                setProgress(
                    Data.Builder()
                        .put("done", uploaded + skipped + failed)
                        .put("total", queue.size)
                        .put("uploaded", uploaded)
                        .put("bytes", bytes)
                        .build(),
                )
            }
            // Reported once per batch, so the server's counts advance without a request per file.
            report("running")
        }

        report("done")
        // A run with per-file failures still records success and shows the count, e.g. "2 files
        // could not be backed up".
        remember("done", if (failed > 0) "$failed files could not be backed up" else null, ok = true)
        DeviceReport.report(ctx)
        return Result.success()
    }

    // --- resumable upload ---------------------------------------------------

    @Throws(ApiError::class, IOException::class, JSONException::class)
    private suspend fun upload(m: LocalMedia, sha: String): Long {
        // The open upload reports this length as the total, and the chunk loop stops at it.
        val size = fileLength(m)
        val start = Api.obj(
            "POST", "/api/backup/uploads",
            JSONObject()
                .put("sha256", sha)
                .put("bytes", size)
                .put("name", m.name)
                .put("album", m.album)
                .put("mime", m.mime)
                .put("device_media_id", m.key)
                .put("taken_at", iso(m.taken)),
        )
        // The server already holds these bytes, so nothing is sent and 0 is added to bytes.
        if (start.optString("status") == "exists") return 0L

        val id = start.getString("upload_id")
        // The server suggests the chunk size, defaulting to 8 MiB and clamped to 256 KiB–16 MiB; a
        // suggestion of 64 KiB becomes 256 KiB, and 32 MiB becomes 16 MiB.
        val chunk = start.optInt("chunk", 8 * 1024 * 1024).coerceIn(256 * 1024, 16 * 1024 * 1024)
        // received lets an earlier partial upload resume; when it is absent, optLong yields 0 and
        // the file starts from the beginning.
        var position = start.optLong("received")

        // Counts offset corrections for this file; the sixth 409 is rethrown.
        var mismatches = 0
        (ctx.contentResolver.openFileDescriptor(m.uri, "r")
            ?: throw IOException("cannot open ${m.name}")).use { pfd ->
            FileInputStream(pfd.fileDescriptor).channel.use { ch ->
                val buf = ByteBuffer.allocate(chunk)
                while (position < size) {
                    // Thrown as IOException so doWork records a pause and retries. The server
                    // keeps the received offset for the next attempt.
                    if (isStopped) throw IOException("stopped")
                    buf.clear()
                    // The last chunk is shorter: with size 20 MiB, chunk 8 MiB and position 16
                    // MiB, the limit is 4 MiB.
                    buf.limit(minOf(chunk.toLong(), size - position).toInt())
                    // An explicit seek is needed because position can jump back or forward after a
                    // 409.
                    ch.position(position)
                    // Reads until the buffer reaches its limit or the channel hits end of file,
                    // since one read may return fewer bytes.
                    while (buf.hasRemaining() && ch.read(buf) >= 0) {}

                    // Only the bytes actually read are sent, which can be fewer than the limit if
                    // the file ended early.
                    val body = buf.array().copyOf(buf.position()).toRequestBody(OCTET)
                    val done = try {
                        Api.call("PUT", "/api/backup/uploads/$id?offset=$position", body) as JSONObject
                    } catch (e: ApiError) {
                        // A 409 carries the offset the server actually has:
                        // adopt it a few times. Anything else is a real failure.
                        val received = e.body?.optLong("received", -1L) ?: -1L
                        // Rethrows on any other code, a 409 without a usable received, or more
                        // than five corrections.
                        if (e.code != 409 || received < 0L || ++mismatches > 5) throw e
                        position = received
                        continue
                    }
                    // The next offset comes from the server's received count, not from adding the
                    // chunk length locally.
                    position = done.optLong("received")
                    // maxOf keeps a zero size from dividing by zero; 12 MiB of 48 MiB gives 25.
                    val off = (position * 100 / maxOf(size, 1L))
                    showForeground("Backing up ${m.name} · $off%", uploaded + skipped + failed,
                        pending + uploaded + skipped + failed)
                }
            }
        }
        // Finish is called only after the loop has reached size; the returned size is what bytes
        // accumulates.
        Api.obj("POST", "/api/backup/uploads/$id/finish")
        return size
    }

    /**
     * Prefers the descriptor's stat size and falls back to the media store size when opening fails
     * or stat gives zero or less.
     */
    private fun fileLength(m: LocalMedia): Long =
        runCatching {
            ctx.contentResolver.openFileDescriptor(m.uri, "r")?.use { it.statSize }
        }.getOrNull()?.takeIf { it > 0 } ?: m.size

    /**
     * Returns a lowercase hex SHA-256, or null on any exception, a missing stream, or a stop
     * midway.
     */
    private fun hash(m: LocalMedia): String? = runCatching {
        val md = MessageDigest.getInstance("SHA-256")
        ctx.contentResolver.openInputStream(m.uri)?.use { input ->
            val buf = ByteArray(256 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                if (isStopped) return null
                md.update(buf, 0, n)
            }
        } ?: return null
        // Each byte becomes two hex digits, so the 32-byte digest yields 64 characters.
        md.digest().joinToString("") { "%02x".format(it) }
    }.getOrNull()

    // --- reporting ----------------------------------------------------------

    private suspend fun report(status: String, error: String? = null) {
        // Without a run id this does nothing. Errors are swallowed so that reporting never ends
        // the backup.
        val id = runId ?: return
        runCatching {
            Api.obj("PATCH", "/api/backup/runs/$id", JSONObject()
                .put("status", status).put("uploaded", uploaded)
                .put("skipped", skipped).put("failed", failed)
                .put("bytes", bytes).put("pending", pending)
                .also { if (error != null) it.put("error", error) })
        }
    }

    private fun remember(state: String, error: String? = null, ok: Boolean = false) {
        val last = Api.prefs.lastBackup.put("state", state)
            .put("at", iso(System.currentTimeMillis()))
            .put("pending", pending)
            .put("uploaded", uploaded)
            .put("failed", failed)
        // last_error is cleared when no error is given, so an old message does not outlive a good
        // run.
        if (error != null) last.put("last_error", error) else last.remove("last_error")
        if (ok) last.put("last_success", iso(System.currentTimeMillis()))
        // The updated object is written back through the property.
        Api.prefs.lastBackup = last
    }

    // Best effort: failing to go foreground does not stop the backup.
    private suspend fun showForeground(text: String, done: Int, total: Int) {
        // Failing to go foreground is ignored, and the work carries on.
        runCatching { setForeground(foregroundInfo(text, done, total)) }
    }

    private fun foregroundInfo(text: String, done: Int, total: Int): ForegroundInfo {
        // The bar is indeterminate when total is 0, as in the scanning call. Pause cancels this
        // work request by its id.
        val notification = NotificationCompat.Builder(ctx, App.CH_BACKUP)
            .setSmallIcon(R.drawable.ic_notify)
            .setContentTitle("Backing up to Acme Cloud")
            .setContentText(text)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setProgress(total, done, total == 0)
            .addAction(0, "Pause", WorkManager.getInstance(ctx).createCancelPendingIntent(id))
            .build()
        // Android Q and later take a foreground service type, which here is data sync.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            ForegroundInfo(NOTIFY_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        else
            ForegroundInfo(NOTIFY_ID, notification)
    }

    /**
     * Returning retry makes WorkManager run the worker again once its constraints hold.
     */
    private suspend fun pause(): Result {
        report("paused", "stopped by the system (network, battery or charging changed)")
        remember("paused", "Waiting for the right conditions")
        return Result.retry()
    }

    companion object {
        const val NOW = "backup-now"
        const val PERIODIC = "backup-periodic"
        const val NEW = "backup-new"
        const val TAG_NEW = "new-media"
        private const val NOTIFY_ID = 4201
        /**
         * Attempts per item before sync stops queuing it.
         */
        private const val MAX_TRIES = 5
        private val OCTET = "application/octet-stream".toMediaType()

        // One sync at a time, process-wide.
        private val lock = Mutex()

        /**
         * A new formatter per call, since SimpleDateFormat is not thread-safe; 0 gives
         * "1970-01-01T00:00:00Z".
         */
        fun iso(ms: Long): String =
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
                .apply { timeZone = TimeZone.getTimeZone("UTC") }
                .format(Date(ms))

        /**
         * Wi-Fi-only maps to an unmetered network, and a battery that is not low is always
         * required. Automatic requests also watch the image store, plus the video store when
         * videos are in scope.
         */
        private fun constraints(ctx: Context, automatic: Boolean = false): Constraints {
            val scope = Api.prefs.scope
            val b = Constraints.Builder()
                .setRequiredNetworkType(
                    if (scope.wifiOnly) NetworkType.UNMETERED else NetworkType.CONNECTED,
                )
                .setRequiresBatteryNotLow(true)
                .setRequiresCharging(scope.chargingOnly)
            if (automatic) {
                b.addContentUriTrigger(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true)
                if (scope.videos)
                    b.addContentUriTrigger(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true)
                // Changes are gathered for 30 seconds after the last one and for at most 5 minutes
                // in total before the work runs.
                b.setTriggerContentUpdateDelay(30, TimeUnit.SECONDS)
                b.setTriggerContentMaxDelay(5, TimeUnit.MINUTES)
            }
            return b.build()
        }

        /** Arm the automatic triggers from the current scope, or cancel them all. */
        fun schedule(ctx: Context) {
            val wm = WorkManager.getInstance(ctx)
            // Signing out or turning backup off cancels all three unique works.
            if (!Api.prefs.signedIn || !Api.prefs.scope.on) {
                cancel(ctx); return
            }
            // UPDATE applies new constraints to an existing periodic request without resetting it.
            wm.enqueueUniquePeriodicWork(
                PERIODIC,
                ExistingPeriodicWorkPolicy.UPDATE,
                PeriodicWorkRequestBuilder<BackupWorker>(6, TimeUnit.HOURS)
                    .setConstraints(constraints(ctx))
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1, TimeUnit.MINUTES)
                    .build(),
            )
            rearmNewMediaWatch(ctx, false)
        }

        /**
         * A content-URI trigger fires once; enqueue the watch again so the
         * next change in the media store is caught too.
         */
        private fun rearmNewMediaWatch(ctx: Context, append: Boolean) {
            // From doWork, append is true: the running worker still holds the name NEW, and
            // REPLACE would cancel it, so the new watch is chained after it.
            WorkManager.getInstance(ctx).enqueueUniqueWork(
                NEW,
                if (append) ExistingWorkPolicy.APPEND_OR_REPLACE else ExistingWorkPolicy.REPLACE,
                OneTimeWorkRequestBuilder<BackupWorker>()
                    .setConstraints(constraints(ctx, automatic = true))
                    .addTag(TAG_NEW)
                    .build(),
            )
        }

        fun runNow(ctx: Context) {
            // KEEP makes a second tap do nothing while a manual run is queued or running.
            WorkManager.getInstance(ctx).enqueueUniqueWork(
                NOW,
                ExistingWorkPolicy.KEEP,
                OneTimeWorkRequestBuilder<BackupWorker>()
                    .setConstraints(constraints(ctx))
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1, TimeUnit.MINUTES)
                    .build(),
            )
        }

        /**
         * Cancels the periodic, manual and new-media works together.
         */
        fun cancel(ctx: Context) {
            val wm = WorkManager.getInstance(ctx)
            wm.cancelUniqueWork(PERIODIC)
            wm.cancelUniqueWork(NOW)
            wm.cancelUniqueWork(NEW)
        }
    }
}

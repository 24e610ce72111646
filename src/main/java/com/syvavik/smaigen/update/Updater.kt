/*
 * Finds, checks and installs the app's updates: a periodic background check while automatic checks
 * are on, the server's latest release for the chosen channel, and the install through the system's
 * PackageInstaller once the download matches the release.
 */
package com.syvavik.smaigen.update

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.syvavik.smaigen.BuildConfig
import com.syvavik.smaigen.data.Api
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.TimeUnit

object Updater {
    private const val WORK = "update-check"

    /** Arms the periodic check while automatic checks are on; cancels it when they are off. */
    fun schedule(ctx: Context) {
        val wm = WorkManager.getInstance(ctx)
        if (!Api.prefs.autoUpdateCheck) {
            wm.cancelUniqueWork(WORK); return
        }
        wm.enqueueUniquePeriodicWork(
            WORK,
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<UpdateCheckWorker>(12, TimeUnit.HOURS)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build(),
        )
    }

    /** The latest release of the chosen channel, or null when the channel has none. */
    suspend fun check(): Release? = Release.from(
        Api.getObj("/api/app/latest?channel=${Api.prefs.updateChannel}&version_code=${BuildConfig.VERSION_CODE}"))

    private fun sha256(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

    /**
     * Downloads [r], refuses it with an UpdateError unless its size, sha256 and (when the release
     * names one) signer match, then hands it to PackageInstaller; InstallReceiver gets the outcome.
     */
    suspend fun install(ctx: Context, r: Release, step: (String) -> Unit) {
        val file = File(ctx.cacheDir, "update.apk")
        try {
            step("Downloading…")
            Api.download(r.url, file)
            step("Checking…")
            withContext(Dispatchers.IO) {
                if (file.length() != r.bytes)
                    throw UpdateError("The download is incomplete (${file.length()} of ${r.bytes} bytes). Nothing was installed.")
                if (sha256(file.readBytes()) != r.sha256)
                    throw UpdateError("The download is damaged (its checksum does not match). Nothing was installed.")
                if (r.signer != null) {
                    @Suppress("DEPRECATION")
                    val signers = ctx.packageManager.getPackageArchiveInfo(file.path, PackageManager.GET_SIGNING_CERTIFICATES)
                        ?.signingInfo?.apkContentsSigners.orEmpty()
                    if (signers.none { sha256(it.toByteArray()) == r.signer })
                        throw UpdateError("The update is not signed by the app's publisher. Nothing was installed.")
                }
            }
            step("Installing…")
            withContext(Dispatchers.IO) {
                val installer = ctx.packageManager.packageInstaller
                val id = installer.createSession(PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL))
                installer.openSession(id).use { s ->
                    s.openWrite("update.apk", 0, file.length()).use { out -> file.inputStream().use { it.copyTo(out) } }
                    val done = PendingIntent.getBroadcast(ctx, id, Intent(ctx, InstallReceiver::class.java),
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
                    s.commit(done.intentSender)
                }
            }
        } finally {
            file.delete()
        }
    }
}

/*
 * Runs as a background work job. It sets up the app, asks Updater for the latest release, and,
 * only if that release is marked as an update, posts a notification that opens MainActivity with
 * open=updates. A thrown check or a failed post is swallowed, and the job still returns success,
 * so those failures do not trigger a retry.
 */
package com.syvavik.smaigen.update

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.syvavik.smaigen.App
import com.syvavik.smaigen.R
import com.syvavik.smaigen.ui.MainActivity

/** Background check; posts a notification when a newer build exists. */
class UpdateCheckWorker(ctx: Context, p: WorkerParameters) : CoroutineWorker(ctx, p) {
    override suspend fun doWork(): Result {
        App.ensure(applicationContext)
        // A check that throws and one that returns no release both end here with success.
        val rel = runCatching { Updater.check() }.getOrNull() ?: return Result.success()
        if (!rel.update) return Result.success()

        val open = PendingIntent.getActivity(
            applicationContext,
            0,
            Intent(applicationContext, MainActivity::class.java)
                .putExtra("open", "updates")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val n = NotificationCompat.Builder(applicationContext, App.CH_UPDATES)
            .setSmallIcon(R.drawable.ic_notify)
            .setContentTitle("SM AI Gen ${rel.versionName} is available")
            .setContentText(rel.notes.lineSequence().firstOrNull()?.ifBlank { null } ?: "Tap to update")
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        // The fixed id 4202 means a newer update notice replaces an earlier one rather than
        // stacking beside it.
        runCatching { NotificationManagerCompat.from(applicationContext).notify(4202, n) }
        return Result.success()
    }
}

/*
 * Runs once per process start: it initializes the Api through a guarded one-time call, registers
 * three notification channels, and schedules the backup and update workers only for a signed-in
 * user. As Coil's ImageLoaderFactory, it also builds the image loader on the OkHttp client owned
 * by Api. Because of that, Api must be initialized before the first image load or the first read
 * of its prefs.
 */
package com.syvavik.smaigen

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import coil.ComponentRegistry
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.decode.VideoFrameDecoder
import coil.disk.DiskCache
import com.syvavik.smaigen.backup.BackupWorker
import com.syvavik.smaigen.data.Api
import com.syvavik.smaigen.update.Updater
import java.io.File

/**
 * Sets up notification channels and the image loader. [ensure] initializes the Api once per
 * process and may be called from any entry point.
 */
class App : Application(), ImageLoaderFactory {

    override fun onCreate() {
        super.onCreate()
        // Must come first, because the signedIn check below reads Api.prefs.
        ensure(this)
        val nm = getSystemService(NotificationManager::class.java)
        // Creating a channel whose ID already exists is allowed on every start; Android keeps the
        // user's own settings for it.
        nm.createNotificationChannel(
            NotificationChannel(CH_BACKUP, "Backup", NotificationManager.IMPORTANCE_LOW)
                .apply { description = "Progress while photos are backed up" })
        nm.createNotificationChannel(
            NotificationChannel(CH_UPDATES, "App updates", NotificationManager.IMPORTANCE_DEFAULT))
        nm.createNotificationChannel(
            NotificationChannel(CH_RESULTS, "Finished generations", NotificationManager.IMPORTANCE_DEFAULT))
        // Signed-out users get no background work queued here.
        if (Api.prefs.signedIn) {
            BackupWorker.schedule(this)
            Updater.schedule(this)
        }
    }

    // Coil: reuse the app's OkHttp client, decode video frames and keep a bounded
    // on-disk cache for images.
    override fun newImageLoader(): ImageLoader =
        ImageLoader.Builder(this)
            .okHttpClient { Api.http }
            .components { add(VideoFrameDecoder.Factory()) }
            .diskCache {
                // The limit is 300 × 1024 × 1024 = 314,572,800 bytes under cacheDir/images, a
                // folder the system may clear under storage pressure.
                DiskCache.Builder()
                    .directory(cacheDir.resolve("images"))
                    .maxSizeBytes(300L * 1024 * 1024)
                    .build()
            }
            .crossfade(true)
            .build()

    companion object {
        const val CH_BACKUP = "backup"
        const val CH_UPDATES = "updates"
        const val CH_RESULTS = "results"

        // Read and written only inside the synchronized ensure, so the lock alone keeps it
        // consistent across threads.
        private var ready = false

        @Synchronized
        fun ensure(ctx: Context) {
            // Later calls return here. If Api.init throws, ready stays false and the next call
            // tries again.
            if (ready) return
            Api.init(ctx)
            ready = true
        }
    }
}

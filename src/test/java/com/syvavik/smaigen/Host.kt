package com.syvavik.smaigen

import android.app.Activity
import android.content.pm.ProviderInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.syvavik.smaigen.data.Api
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.rules.ExternalResource
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowLooper
import stubs.media.MediaStoreStub
import stubs.server.StubServer
import java.io.File
import java.nio.file.Files
import java.time.Duration

/** Each test is a new app process: App.ensure initialises the Api again before App.onCreate reads it. */
class FreshProcess : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        App::class.java.getDeclaredField("ready").apply { isAccessible = true }.setBoolean(null, false)
    }
}

/**
 * The host's part that Robolectric lacks: the stand-in server (fresh from its seed), the media
 * store over [media], and WorkManager's start-up initialisation. With [user], the phone is
 * already signed in as that seeded user when the activity starts.
 */
class Host(private val user: String? = null, private val password: String = "$user-secret-1") : ExternalResource() {
    val ctx: App get() = ApplicationProvider.getApplicationContext()
    val media: File = Files.createTempDirectory("media").toFile()

    override fun before() {
        server.reset()
        val store = MediaStoreStub(media)
        store.attachInfo(ctx, ProviderInfo().apply { authority = "media" })
        ShadowContentResolver.registerProviderInternal("media", store)
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        Api.prefs.server = server.url
        if (user != null) signIn(user, password)
    }

    fun signIn(name: String, pass: String) = runBlocking {
        val res = Api.obj("POST", "/api/auth/login", JSONObject().put("username", name).put("password", pass)
            .put("device", JSONObject().put("model", "test")))
        Api.prefs.deviceId = res.getString("device_id")
        Api.prefs.user = res.getJSONObject("user")
        Api.prefs.token = res.getString("token")
        Api.signedIn.value = true
    }

    companion object {
        val server: StubServer by lazy { StubServer.start() }

        /** Saves what [activity] shows as target/<name>.png; the second draw lets images finish fading in. */
        fun snap(activity: Activity, name: String) {
            val view = activity.window.decorView
            repeat(2) {
                ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS)
                val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bmp))
                File("target/$name.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
        }
    }
}

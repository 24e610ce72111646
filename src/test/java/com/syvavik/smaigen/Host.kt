package com.syvavik.smaigen

import android.app.Activity
import android.content.pm.ProviderInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.syvavik.smaigen.data.Api
import com.syvavik.smaigen.data.DeviceReport
import com.syvavik.smaigen.ui.MainActivity
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import org.json.JSONObject
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowLooper
import stubs.media.MediaStoreStub
import stubs.server.StubServer
import java.io.File
import java.nio.file.Files
import java.util.UUID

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

    /** Photos of the album Camera on the phone, each with its own bytes. */
    fun photos(vararg names: String, size: Int = 2000) = names.forEachIndexed { i, n ->
        File(media, "Camera").mkdirs()
        File(media, "Camera/$n").writeBytes(ByteArray(size) { (it * (i + 7)).toByte() })
    }

    fun grantMedia() = shadowOf(ctx).grantPermissions(*DeviceReport.mediaPermissions)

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

/** Waits until [done] holds; the phone's clock moves on meanwhile, as it would. */
fun ComposeTestRule.until(done: () -> Boolean) = waitUntil(20_000) {
    ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS)
    done()
}

fun ComposeTestRule.waitNode(matcher: SemanticsMatcher) = until { onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

fun ComposeTestRule.waitText(text: String, substring: Boolean = false) = waitNode(hasText(text, substring))

/** Taps the first clickable node showing [text], once it shows. */
fun ComposeTestRule.tap(text: String, substring: Boolean = false) {
    waitNode(hasText(text, substring) and hasClickAction())
    val node = onAllNodes(hasText(text, substring) and hasClickAction()).onFirst()
    runCatching { node.performScrollTo() }
    node.performClick()
}

fun ComposeTestRule.tapBack() = onNodeWithContentDescription("Back").performClick()

/** Lets WorkManager's test driver start the unique work [name] (a periodic one runs once). */
fun Host.release(name: String): UUID {
    val id = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork(name).get().first { !it.state.isFinished }.id
    WorkManagerTestInitHelper.getTestDriver(ctx)!!.setAllConstraintsMet(id)
    return id
}

/** Waits (10 s at most) until [done] holds; workers run on their own threads. */
fun waitFor(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        ShadowLooper.idleMainLooper()
        Thread.sleep(20)
    }
}

/** Runs the one-time unique work [name] to its end. */
fun Host.runWork(name: String): WorkInfo {
    val id = release(name)
    val wm = WorkManager.getInstance(ctx)
    // A run that asks to be retried is enqueued again.
    waitFor { wm.getWorkInfoById(id).get()!!.let { it.state.isFinished || it.runAttemptCount > 0 && it.state == WorkInfo.State.ENQUEUED } }
    return wm.getWorkInfoById(id).get()!!
}

/** MainActivity under Compose's test driver, whose effects resume on the main thread as on a phone. */
@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
fun appRule() = createAndroidComposeRule<MainActivity>(Dispatchers.Main)

/** Runs [block] on the main thread, as the app's screens do, letting the main looper run until it ends. */
@OptIn(DelicateCoroutinesApi::class, ExperimentalCoroutinesApi::class)
fun <T> onMain(block: suspend () -> T): T {
    val job = GlobalScope.async(Dispatchers.Main) { runCatching { block() } }
    waitFor { job.isCompleted }
    return job.getCompleted().getOrThrow()
}

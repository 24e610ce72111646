/*
 * Shows the user's generation jobs as a grid and one job in detail, and lets the user play a video
 * output or store an output in the device gallery. HistoryScreen fetches the job list in an
 * endless loop and renders each Job as a JobCard; tapping a card pushes a JobOpen route. JobScreen
 * polls a single job until it is no longer active, and the counter `tick` restarts that loop after
 * an action or an error retry. Outputs are drawn through VideoBox or Thumb, and saving downloads
 * the file to the cache before inserting it into MediaStore. The buttons that hand a prompt or
 * reference to the Create route go through the shared app state.
 */
package com.syvavik.smaigen.ui.screens

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.widget.MediaController
import android.widget.VideoView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.PlayCircle
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.syvavik.smaigen.data.Api
import com.syvavik.smaigen.data.Job
import com.syvavik.smaigen.data.Output
import com.syvavik.smaigen.data.objects
import com.syvavik.smaigen.ui.AppState
import com.syvavik.smaigen.ui.EmptyState
import com.syvavik.smaigen.ui.ErrorCard
import com.syvavik.smaigen.ui.Header
import com.syvavik.smaigen.ui.LocalApp
import com.syvavik.smaigen.ui.Loading
import com.syvavik.smaigen.ui.Ref
import com.syvavik.smaigen.ui.Route
import com.syvavik.smaigen.ui.SectionTitle
import com.syvavik.smaigen.ui.StatusPill
import com.syvavik.smaigen.ui.Thumb
import com.syvavik.smaigen.ui.accent
import com.syvavik.smaigen.ui.card
import com.syvavik.smaigen.ui.danger
import com.syvavik.smaigen.ui.ink2
import com.syvavik.smaigen.ui.ink3
import com.syvavik.smaigen.ui.line
import com.syvavik.smaigen.ui.toast
import java.io.File
import java.io.FileInputStream
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun HistoryScreen() {
    val app = LocalApp.current
    // Null means nothing has loaded yet, which keeps the loading state apart from a loaded but
    // empty list.
    var jobs by remember { mutableStateOf<List<Job>?>(null) }
    var err by remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, the effect starts once when the screen enters composition, and it is
    // cancelled when the screen leaves, which is the only way the infinite loop ends.
    LaunchedEffect(Unit) {
        while (true) {
            // A failed fetch only sets `err` and keeps the last good list, so a network error
            // after a success leaves the grid in place; the error card appears only while `jobs`
            // is still null.
            runCatching { Api.getArr("/api/jobs?limit=80").objects().map { Job.from(it) } }
                .onSuccess { jobs = it; err = null }
                .onFailure { err = it.message }
            // Poll quickly while anything is still rendering, leisurely otherwise
            delay(if (jobs.orEmpty().any { it.active }) 5_000 else 30_000)
        }
    }

    Column(Modifier.fillMaxSize()) {
        Header("History")
        // Copied to a local so the branches below can smart-cast it, which the delegated `jobs`
        // property does not allow.
        val list = jobs
        when {
            list == null && err != null -> Box(Modifier.padding(16.dp)) {
                ErrorCard(err!!)
            }
            list == null -> Loading()
            list.isEmpty() -> EmptyState(
                Icons.Outlined.AutoAwesome, "Nothing yet", "What you make shows up here."
            ) { Button(onClick = { app.go(Route.Templates) }) { Text("Let's go") } }
            else -> LazyVerticalGrid(
                GridCells.Adaptive(150.dp),
                contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 4.dp, bottom = 24.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Keying items by job id lets the grid keep each card's state when a later poll
                // reorders or inserts jobs.
                items(list.size, key = { list[it].id }) { i ->
                    val j = list[i]
                    JobCard(j) { app.push(Route.JobOpen(j.id)) }
                }
            }
        }
    }
}

@Composable
internal fun JobCard(job: Job, onClick: () -> Unit) {
    Column(
        Modifier
            .clip(RoundedCornerShape(14.dp))
            .background(card)
            .clickable(onClick = onClick)
    ) {
        Box(Modifier.fillMaxWidth().aspectRatio(1f)) {
            // Only the first output is used as the thumbnail; the output count is shown in the
            // caption instead.
            val out = job.outputs.firstOrNull()
            if (out != null) {
                Thumb("${out.url}?thumb", Modifier.matchParentSize())
            } else {
                Box(
                    Modifier
                        .matchParentSize()
                        .background(Color(0xFF17171A)),
                    contentAlignment = Alignment.Center
                ) {
                    // Progress is clamped to 0..1, so a reported 1.3 draws a full ring and a
                    // negative value draws an empty one; inactive jobs get an error icon when
                    // failed and an image icon otherwise.
                    if (job.active) CircularProgressIndicator(
                        progress = { job.progress.toFloat().coerceIn(0f, 1f) },
                        color = accent, trackColor = line
                    )
                    else Icon(
                        if (job.status == "failed") Icons.Outlined.ErrorOutline else Icons.Outlined.Image,
                        null, tint = ink3
                    )
                }
            }
            // For a video output, the play icon is layered over the thumbnail in the centre of the
            // square.
            if (out?.type == "video") {
                Icon(
                    Icons.Outlined.PlayCircle, null,
                    Modifier.align(Alignment.Center).size(40.dp), tint = Color.White
                )
            }
            // With no alignment set, the status pill sits in the top-left corner of the square.
            Box(Modifier.padding(8.dp)) {
                StatusPill(job.status)
            }
        }
        Column(Modifier.padding(10.dp)) {
            // A blank prompt falls back to the model name, so the title line is never empty.
            Text(
                job.prompt.ifBlank { job.modelName },
                fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis
            )
            // With three outputs the caption reads as the model name followed by " · 3"; a single
            // output shows the name alone.
            Text(
                job.modelName + if (job.outputs.size > 1) " · ${job.outputs.size}" else "",
                fontSize = 11.sp, color = ink3, maxLines = 1,
                modifier = Modifier.padding(top = 2.dp)
            )
        }
    }
}

@Composable
fun JobScreen(id: String) {
    val state = LocalApp.current
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var job by remember { mutableStateOf<Job?>(null) }
    var err by remember { mutableStateOf<String?>(null) }
    // `tick` is the key of the polling effect below, so incrementing it cancels the current loop
    // and starts a fresh fetch.
    var tick by remember { mutableIntStateOf(0) }
    var confirmDelete by remember { mutableStateOf(false) }

    // Track the single job until it settles
    LaunchedEffect(tick) {
        // The loop fetches at least once and stops when the job is not active; `job?.active !=
        // true` is also true while job is null, so a failed first fetch ends polling until the
        // error card's retry bumps `tick`.
        while (true) {
            runCatching { Job.from(Api.getObj("/api/jobs/$id")) }
                .onSuccess { job = it; err = null }
                .onFailure { err = it.message }
            if (job?.active != true) break
            delay(3_000)
        }
    }

    // Runs a request on the composition scope; on success `andThen` runs, by default bumping
    // `tick` to refetch and resume polling, and on failure the message is shown as a toast.
    fun act(method: String, path: String, andThen: () -> Unit = { tick++ }) = scope.launch {
        runCatching { Api.call(method, path) }.onSuccess { andThen() }.onFailure { toast(ctx, it.message) }
    }

    Column(Modifier.fillMaxSize()) {
        // The title falls back to "Result" until the job loads, and the delete icon appears only
        // once it has.
        Header(job?.modelName ?: "Result", back = true) {
            if (job != null) IconButton(onClick = { confirmDelete = true }) {
                Icon(Icons.Outlined.Delete, "Delete")
            }
        }
        val j = job
        when {
            // As in the list screen, the error card shows only when nothing has loaded; its retry
            // bumps `tick` to restart the fetch.
            j == null && err != null -> Box(Modifier.padding(16.dp)) {
                ErrorCard(err!!, { tick++ })
            }
            j == null -> Loading()
            else -> Column(
                Modifier
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp)
                    .padding(bottom = 32.dp)
                    .widthIn(max = 900.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    StatusPill(j.status)
                    // Server-supplied status text wins; failing that, a queue position is shown
                    // only for a queued job with a positive position, e.g. position 3 gives
                    // "Number 3 in line", and otherwise the text is empty.
                    val qtext = j.statusText
                        ?: if (j.status == "queued" && j.queuePosition > 0) "Number ${j.queuePosition} in line" else ""
                    Text(qtext, color = ink3, fontSize = 13.sp, modifier = Modifier.padding(start = 10.dp))
                }
                if (j.active) {
                    LinearProgressIndicator(
                        progress = { j.progress.toFloat().coerceIn(0f, 1f) },
                        modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
                        color = accent, trackColor = line
                    )
                }
                // A server error message, when present, is shown beneath the status regardless of
                // the job's state.
                j.error?.let {
                    Text(it, color = danger, fontSize = 14.sp, modifier = Modifier.padding(vertical = 10.dp))
                }

                // Each output gets its own preview followed by a row of actions, so a job with
                // several outputs stacks them vertically.
                j.outputs.forEach { out ->
                    Spacer(Modifier.height(12.dp))
                    if (out.type == "video") {
                        // The aspect is width over height, e.g. 1080×1920 gives 0.5625; when
                        // either size is missing or zero the video defaults to 9:16 portrait, and
                        // VideoBox clamps it further.
                        VideoBox(out.url, if (out.width > 0 && out.height > 0) out.width.toFloat() / out.height else 9f / 16f)
                    } else {
                        // Images default to square when their size is unknown, and Fit scaling
                        // keeps the whole image visible inside that box.
                        Thumb(
                            out.url,
                            Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(16.dp))
                                .aspectRatio(if (out.width > 0 && out.height > 0) out.width.toFloat() / out.height else 1f),
                            scale = ContentScale.Fit
                        )
                    }
                    Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The save runs on the composition scope, so leaving this screen cancels a
                        // save in progress.
                        OutlinedButton(onClick = {
                            scope.launch { saveOutputToPhone(ctx, out) }
                        }) {
                            Icon(Icons.Outlined.Download, null, Modifier.size(18.dp))
                            Text("Save to phone", Modifier.padding(start = 8.dp))
                        }
                        if (out.type == "image") {
                            // The full URL, the "?thumb" URL and the tag "result" go into the
                            // shared pendingRefs before switching to the Create route.
                            OutlinedButton(onClick = {
                                state.pendingRefs.add(Ref(out.url, "${out.url}?thumb", "result"))
                                state.go(Route.Create)
                            }) {
                                Icon(Icons.Outlined.Add, null, Modifier.size(18.dp))
                                Text("Use as reference", Modifier.padding(start = 4.dp))
                            }
                        }
                    }
                }

                SectionTitle("Prompt")
                Text(j.prompt.ifBlank { "—" }, color = ink2, fontSize = 14.sp)

                Row(Modifier.padding(top = 18.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Cancel is offered only while the job is active, and retry only for failed or
                    // cancelled jobs; both use act's default follow-up, which refetches and
                    // resumes polling.
                    if (j.active) OutlinedButton(onClick = { act("POST", "/api/jobs/$id/cancel") }) {
                        Icon(Icons.Outlined.Close, null, Modifier.size(18.dp))
                        Text("Cancel", Modifier.padding(start = 4.dp))
                    }
                    if (j.status == "failed" || j.status == "cancelled") {
                        Button(onClick = { act("POST", "/api/jobs/$id/retry") }) {
                            Icon(Icons.Outlined.Refresh, null, Modifier.size(18.dp))
                            Text("Try again", Modifier.padding(start = 4.dp))
                        }
                    }
                    // The prompt is stored in the shared state before navigating, and the button
                    // is hidden when there is no prompt to copy.
                    if (j.prompt.isNotBlank()) OutlinedButton(onClick = {
                        state.pendingPrompt = j.prompt
                        state.go(Route.Create)
                    }) {
                        Icon(Icons.Outlined.ContentCopy, null, Modifier.size(18.dp))
                        Text("Use prompt", Modifier.padding(start = 4.dp))
                    }
                }
            }
        }
    }

    if (confirmDelete) {
        // Confirming closes the dialog first, then deletes with `state.pop()` as the follow-up
        // instead of a refetch, since the deleted job could no longer be fetched.
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete = false
                    act("DELETE", "/api/jobs/$id") { state.pop() }
                }) { Text("Delete") }
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete = false }) { Text("Cancel") }
            },
            title = { Text("Delete this result?") },
            text = { Text("It will be removed from history for good.") }
        )
    }
}

@Composable
fun VideoBox(path: String, aspect: Float) {
    // Hosts a platform VideoView inside Compose; the factory runs when the view is created, not on
    // every recomposition.
    AndroidView(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(aspect.coerceIn(0.4f, 2.5f))
            .clip(RoundedCornerShape(16.dp)),
        factory = { c ->
            VideoView(c).apply {
                // The token is read once when the view is created, and the Authorization header is
                // sent only when a token exists.
                val token = Api.prefs.token
                setVideoURI(
                    Uri.parse(Api.url(path)),
                    if (token != null) mapOf("Authorization" to "Bearer $token") else emptyMap()
                )
                // The playback controls are anchored to the VideoView itself, so they appear over
                // the video.
                val controller = MediaController(c)
                controller.setAnchorView(this)
                setMediaController(controller)
                // Once prepared, the video loops and starts on its own without a tap.
                setOnPreparedListener { mp -> mp.isLooping = true; start() }
            }
        },
        onRelease = { it.stopPlayback() }
    )
}

/** Download to cache, then publish into the OS gallery (Pictures/Movies/SM AI Gen). */
suspend fun saveToPhone(ctx: Context, o: Output) = withContext(Dispatchers.IO) {
    val isVideo = o.type == "video"
    // The extension is taken after the last dot of the whole URL and then cut at any query, e.g.
    // "clip.MOV?x=1" gives "MOV?x=1", then "MOV", then "mov"; a URL with no dot falls back to mp4
    // or png by type.
    val ext = o.url.substringAfterLast('.', if (isVideo) "mp4" else "png")
        .substringBefore('?')
        .lowercase(Locale.ROOT)
    // A temp file in the cache holds the download so the gallery entry is created only after the
    // transfer finishes; the finally block below removes it.
    val tmp = File.createTempFile("save", ".$ext", ctx.cacheDir)
    Api.download(o.url, tmp)

    // Unlisted extensions fall back to a MIME type chosen by the output type, e.g. "gif" on an
    // image becomes image/png.
    val mime = when (ext) {
        "jpg", "jpeg" -> "image/jpeg"
        "png" -> "image/png"
        "webp" -> "image/webp"
        "webm" -> "video/webm"
        "mov" -> "video/quicktime"
        else -> if (isVideo) "video/mp4" else "image/png"
    }
    val resolver = ctx.contentResolver
    // The display name is built from the current time in milliseconds plus the derived extension.
    val name = "smaigen_${System.currentTimeMillis()}.$ext"
    val cv = ContentValues().apply {
        put(MediaStore.MediaColumns.DISPLAY_NAME, name)
        put(MediaStore.MediaColumns.MIME_TYPE, mime)
        // From Android Q on, RELATIVE_PATH files the item under Movies or Pictures in the "SM AI
        // Gen" folder, and IS_PENDING=1 hides it from other apps until writing is done.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            put(
                MediaStore.MediaColumns.RELATIVE_PATH,
                (if (isVideo) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES) + "/SM AI Gen"
            )
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
    }
    // Videos go into the video collection and everything else into the image collection, matching
    // the folder chosen above.
    val collection = if (isVideo) MediaStore.Video.Media.EXTERNAL_CONTENT_URI
    else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
    // A null insert result is turned into an IllegalStateException carrying this message.
    val uri = resolver.insert(collection, cv) ?: error("The gallery refused the file")
    try {
        // The cached download is streamed into the gallery entry, and both streams are closed by
        // use.
        resolver.openOutputStream(uri)!!.use { out ->
            FileInputStream(tmp).use { it.copyTo(out) }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Clearing IS_PENDING publishes the finished item so the gallery can show it.
            resolver.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
        }
    } catch (e: Exception) {
        // A failed copy removes the half-written gallery entry and rethrows, so the caller still
        // sees the error.
        resolver.delete(uri, null, null)
        throw e
    } finally {
        // The temp file is deleted whether the copy succeeded or failed.
        tmp.delete()
    }
}

package com.syvavik.smaigen.ui.screens

import android.content.Context
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.syvavik.smaigen.backup.Album
import com.syvavik.smaigen.backup.BackupWorker
import com.syvavik.smaigen.backup.SyncDb
import com.syvavik.smaigen.data.Api
import com.syvavik.smaigen.data.BackupItem
import com.syvavik.smaigen.data.BackupScope
import com.syvavik.smaigen.data.DeviceReport
import com.syvavik.smaigen.data.humanBytes
import com.syvavik.smaigen.data.objects
import com.syvavik.smaigen.ui.CardBox
import com.syvavik.smaigen.ui.Chips
import com.syvavik.smaigen.ui.ErrorCard
import com.syvavik.smaigen.ui.Header
import com.syvavik.smaigen.ui.LocalApp
import com.syvavik.smaigen.ui.Route
import com.syvavik.smaigen.ui.SectionTitle
import com.syvavik.smaigen.ui.Thumb
import com.syvavik.smaigen.ui.accent
import com.syvavik.smaigen.ui.danger
import com.syvavik.smaigen.ui.enc
import com.syvavik.smaigen.ui.ink2
import com.syvavik.smaigen.ui.ink3
import com.syvavik.smaigen.ui.line
import com.syvavik.smaigen.ui.toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** One page of the server's backed-up items of [kind]; appended to [items] when [append]. */
internal suspend fun serverItemsLoad(
    loading: MutableState<Boolean>,
    kind: MutableState<String>,
    next: MutableState<String>,
    items: MutableState<List<BackupItem>>,
    total: MutableIntState,
    bytes: MutableLongState,
    err: MutableState<String>,
    append: Boolean,
) {
    loading.value = true
    runCatching {
        Api.getObj("/api/backup/items?kind=${kind.value}&limit=60" + if (append) "&cursor=" + enc(next.value) else "")
    }.onSuccess { res ->
        val page = res.optJSONArray("items")?.objects()?.map { BackupItem.from(it) } ?: emptyList()
        items.value = if (append) items.value + page else page
        next.value = res.optString("next")
        total.intValue = res.optInt("total")
        bytes.longValue = res.optLong("bytes")
        err.value = ""
    }.onFailure { err.value = it.message ?: "Something went wrong" }
    loading.value = false
}

/** "Back up now": starts a run, says so, and shows its outcome and the new items once it ends. */
internal fun runBackupAction(
    last: MutableState<JSONObject>,
    counts: MutableState<Pair<Int, Int>>,
    note: MutableState<String?>,
    context: Context,
    scope: CoroutineScope,
    reload: MutableIntState,
): Job {
    BackupWorker.runNow(context)
    note.value = "Backup started"
    return scope.launch {
        val wm = WorkManager.getInstance(context)
        while (!withContext(Dispatchers.IO) { wm.getWorkInfosForUniqueWork(BackupWorker.NOW).get() }.all { it.state.isFinished })
            delay(1_000)
        last.value = Api.prefs.lastBackup
        counts.value = withContext(Dispatchers.IO) { SyncDb(context).counts() }
        note.value = null
        reload.intValue++
    }
}

private val ITEM_KINDS = listOf("all" to "All", "photo" to "Photos", "video" to "Videos")

@Composable
fun BackupScreen() {
    val app = LocalApp.current
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var backup by remember { mutableStateOf(Api.prefs.scope) }
    var albums by remember { mutableStateOf<List<Album>?>(null) }
    val last = remember { mutableStateOf(Api.prefs.lastBackup) }
    val counts = remember { mutableStateOf(0 to 0) }
    val note = remember { mutableStateOf<String?>(null) }
    val reload = remember { mutableIntStateOf(0) }
    val media = remember { DeviceReport.media(ctx) }
    var running by remember { mutableStateOf<WorkInfo?>(null) }

    val kind = remember { mutableStateOf("all") }
    val items = remember { mutableStateOf<List<BackupItem>>(emptyList()) }
    val loading = remember { mutableStateOf(false) }
    val next = remember { mutableStateOf("") }
    val total = remember { mutableIntStateOf(0) }
    val bytes = remember { mutableLongStateOf(0L) }
    val err = remember { mutableStateOf("") }

    LaunchedEffect(Unit) {
        counts.value = withContext(Dispatchers.IO) { SyncDb(ctx).counts() }
        albums = withContext(Dispatchers.IO) { scanAlbums(ctx) }
    }
    // Every run of BackupWorker carries its class name as a tag; a running one shows its progress.
    LaunchedEffect(Unit) {
        val wm = WorkManager.getInstance(ctx)
        while (true) {
            running = withContext(Dispatchers.IO) { wm.getWorkInfosByTag(BackupWorker::class.java.name).get() }
                .firstOrNull { it.state == WorkInfo.State.RUNNING }
            delay(1_000)
        }
    }
    LaunchedEffect(kind.value, reload.intValue) { initialServerItemsLoad(loading, kind, next, items, total, bytes, err) }

    // Saved on the phone at once, then on the server; the triggers follow the new scope.
    fun save(s: BackupScope) {
        backup = s
        Api.prefs.scope = s
        BackupWorker.schedule(ctx)
        scope.launch {
            runCatching { Api.obj("PUT", "/api/devices/me", JSONObject().put("backup_scope", s.toJson())) }
                .onFailure { toast(ctx, it.message) }
        }
    }

    Column(Modifier.fillMaxSize()) {
        Header("Backup")
        LazyVerticalGrid(
            GridCells.Adaptive(96.dp),
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 24.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            item(key = "settings", span = { GridItemSpan(maxLineSpan) }) {
                Column {
                    if (!media.any) CardBox(Modifier.fillMaxWidth().padding(bottom = 10.dp), onClick = { app.push(Route.Permissions) }) {
                        Text("Allow access to photos and videos to back them up", color = danger)
                        Text("Open permissions", color = ink3, fontSize = 13.sp)
                    }
                    SwitchRow("Back up this phone", backup.on) { save(backup.copy(on = it)) }
                    if (backup.on) {
                        Chips(listOf("all" to "All photos", "albums" to "Chosen albums"), backup.mode, { save(backup.copy(mode = it)) },
                            Modifier.padding(vertical = 6.dp))
                        if (backup.mode == "albums") Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            albums.orEmpty().forEach { a ->
                                val chosen = a.name in backup.albums
                                FilterChip(chosen, {
                                    save(backup.copy(albums = if (chosen) backup.albums - a.name else backup.albums + a.name))
                                }, { Text("${a.name.ifEmpty { "Other" }} · ${a.count}") })
                            }
                        }
                        SwitchRow("Videos too", backup.videos) { save(backup.copy(videos = it)) }
                        SwitchRow("Only on Wi-Fi", backup.wifiOnly) { save(backup.copy(wifiOnly = it)) }
                        SwitchRow("Only while charging", backup.chargingOnly) { save(backup.copy(chargingOnly = it)) }
                    }
                    LastRun(last.value, counts.value)
                    running?.let { run ->
                        val done = run.progress.getInt("done", 0)
                        val all = run.progress.getInt("total", 0)
                        Text("Backing up $done of $all", color = ink2, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp))
                        LinearProgressIndicator(progress = { if (all > 0) done.toFloat() / all else 0f },
                            modifier = Modifier.fillMaxWidth().padding(top = 4.dp), color = accent, trackColor = line)
                    }
                    note.value?.let { Text(it, color = accent, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp)) }
                    Button(onClick = { BackupScreenAction(last, counts, note, ctx, scope, reload)() }, enabled = backup.on,
                        modifier = Modifier.fillMaxWidth().padding(top = 12.dp)) { Text("Back up now") }
                    SectionTitle("On the server · ${total.intValue} items · ${humanBytes(bytes.longValue)}")
                    Chips(ITEM_KINDS, kind.value, { kind.value = it })
                    if (err.value.isNotEmpty()) ErrorCard(err.value) { reload.intValue++ }
                }
            }
            val list = items.value
            items(list.size, key = { list[it].id }) { i -> BackupItemContent(list) { app.push(Route.BackupOpen(it)) }(this, i) }
            // The next page loads when this trailing spinner comes into view.
            if (next.value.isNotEmpty()) item(key = "more", span = { GridItemSpan(maxLineSpan) }) {
                ServerItemsGridItem(kind, items, loading, next, total, bytes, err)
            }
        }
    }
}

@Composable
private fun SwitchRow(label: String, on: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        Switch(on, onChange)
    }
}

/** The last run as BackupWorker left it in prefs, and this phone's own count. */
@Composable
private fun LastRun(last: JSONObject, counts: Pair<Int, Int>) {
    CardBox(Modifier.fillMaxWidth().padding(top = 10.dp)) {
        Text("Last backup: " + last.optString("state", "never"))
        last.optString("last_success").ifEmpty { null }?.let { Text("Last success $it", color = ink3, fontSize = 13.sp) }
        last.optString("last_error").ifEmpty { null }?.let { Text(it, color = danger, fontSize = 13.sp) }
        Text("${last.optInt("uploaded")} uploaded · ${last.optInt("failed")} failed · ${last.optInt("pending")} waiting",
            color = ink3, fontSize = 13.sp)
        Text("${counts.first} of ${counts.second} known files backed up", color = ink3, fontSize = 13.sp)
    }
}

@Composable
fun BackupItemScreen(item: BackupItem) {
    val app = LocalApp.current
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    Column(Modifier.fillMaxSize()) {
        Header(item.name, back = true) {
            IconButton(onClick = { scope.launch { deleteBackupItem(item, app, ctx) } }) {
                Icon(Icons.Outlined.Delete, "Delete")
            }
        }
        Column(Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
            if (item.kind == "video") VideoBox(item.ref, 9f / 16f)
            else Thumb(item.ref, Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(16.dp)), scale = ContentScale.Fit)
            Text(item.name, color = ink2, modifier = Modifier.padding(top = 10.dp))
        }
    }
}

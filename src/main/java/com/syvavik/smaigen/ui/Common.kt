/*
 * Shared look and reusable pieces for the app's Compose screens. The top-level colours feed a dark
 * Material 3 scheme that SmTheme installs, and most composables here also read those colours
 * directly instead of going through MaterialTheme. uploadRef is a suspend helper that reads a
 * picked content Uri, posts it through Api.call and builds a Ref. That Ref's preview is what
 * RefStrip later draws through Thumb. BackupPicker loads backed-up photos once when it enters
 * composition and passes the tapped BackupItem to its caller.
 */
package com.syvavik.smaigen.ui

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AddPhotoAlternate
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.CloudDownload
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.syvavik.smaigen.data.Api
import com.syvavik.smaigen.data.BackupItem
import com.syvavik.smaigen.data.objects
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

// ---- theme ----
val accent = Color(0xFFC8FF2E)
/**
 * These colours are public, so screens can use them outside MaterialTheme; bg, card and line are
 * also plugged into the scheme below.
 */
val bg = Color(0xFF09090A)            // app background
val card = Color(0xFF141416)          // cards / inputs
val line = Color(0xFF26262B)
val ink2 = Color(0xFFB4B4BB)          // secondary text
val ink3 = Color(0xFF7C7C85)          // tertiary text
val danger = Color(0xFFFF5C5C)
val warn = Color(0xFFFFB547)          // amber warning

/**
 * Background and surface are both bg, so Material surfaces blend into the app background, while
 * surfaceVariant and surfaceContainer use card to match CardBox.
 */
private val scheme = darkColorScheme(
    primary = accent, onPrimary = Color(0xFF0B0D02),
    primaryContainer = Color(0xFF2A3510), onPrimaryContainer = accent,
    secondary = ink2, onSecondary = bg, secondaryContainer = Color(0xFF232327), onSecondaryContainer = Color(0xFFF4F4F5),
    background = bg, onBackground = Color(0xFFF4F4F5),
    surface = bg, onSurface = Color(0xFFF4F4F5), surfaceVariant = card, onSurfaceVariant = ink2,
    error = danger, outline = line, outlineVariant = line,
    surfaceContainer = card, surfaceContainerHigh = Color(0xFF1B1B1E),
    surfaceContainerHighest = Color(0xFF232327), surfaceContainerLow = Color(0xFF111113),
)

@Composable
fun SmTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = scheme) {
        // The full-size Surface paints bg and sets contentColor, so Text and Icon without an
        // explicit colour inherit onBackground.
        Surface(Modifier.fillMaxSize(), color = bg, contentColor = scheme.onBackground) { content() }
    }
}

// ---- tiny shared helpers ----
fun toast(ctx: Context, msg: String?) = Toast.makeText(ctx, msg ?: "Something went wrong", Toast.LENGTH_LONG).show()

/** Percent-encode a string for an x-* header value. */
fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

/** Reads a content Uri's bytes, uploads them to /api/upload with an x-filename header and
 *  returns a Ref with the returned URL, the Uri as preview and the display name. */
suspend fun uploadRef(ctx: Context, uri: Uri): Ref = withContext(Dispatchers.IO) {
    val cr = ctx.contentResolver
    // Fallback used when the provider returns no row or a null DISPLAY_NAME; whichever name wins
    // is also what goes into the x-filename header.
    var name = "photo.jpg"
    // Only DISPLAY_NAME is requested, so column index 0 below is that column; a null cursor skips
    // the lookup and keeps the fallback.
    cr.query(uri, arrayOf(android.provider.OpenableColumns.DISPLAY_NAME), null, null, null)
        ?.use { if (it.moveToFirst()) name = it.getString(0) ?: name }
    // The whole file is read into memory at once; a null stream becomes an IllegalStateException
    // that reaches the caller's coroutine.
    val bytes = cr.openInputStream(uri)?.use { it.readBytes() } ?: error("Could not read the photo")
    // The resolver's mime type becomes the request body's Content-Type; an unknown type falls back
    // to generic binary.
    val mime = cr.getType(uri) ?: "application/octet-stream"
    val raw = bytes.toRequestBody(mime.toMediaType())
    // The result is cast to JSONObject, so any other response type throws ClassCastException, and
    // a missing url key throws JSONException from getString below.
    val out = Api.call("POST", "/api/upload", raw, mapOf("x-filename" to enc(name))) as JSONObject
    // Keeping the local Uri as preview lets thumbnails show the phone's copy instead of fetching
    // the uploaded URL.
    Ref(out.getString("url"), preview = uri, name = name)
}

/** Async thumbnail; a String [o] is resolved through Api.url, anything else goes to Coil
 *  as it is. Shows an image icon when [o] is null. */
@Composable
fun Thumb(o: Any?, modifier: Modifier = Modifier, scale: ContentScale = ContentScale.Crop) {
    // The dark box stays behind the image, so it is what shows while Coil is still loading or when
    // it draws nothing.
    Box(modifier.background(Color(0xFF17171A)), contentAlignment = Alignment.Center) {
        if (o == null) Icon(Icons.Outlined.Image, null, tint = ink3)
        else AsyncImage(model = if (o is String) Api.url(o) else o, contentDescription = null,
            modifier = Modifier.matchParentSize(), contentScale = scale)
    }
}

@Composable
fun SectionTitle(text: String, modifier: Modifier = Modifier, trailing: @Composable (() -> Unit)? = null) {
    Row(modifier.fillMaxWidth().padding(top = 18.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // Weight 1f lets the title take the free width and pushes the optional trailing element to
        // the right end.
        Text(text, Modifier.weight(1f), fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
        trailing?.invoke()
    }
}

/** A rounded, bordered card surface; clickable when [onClick] is given. */
@Composable
fun CardBox(modifier: Modifier = Modifier, onClick: (() -> Unit)? = null, content: @Composable ColumnScope.() -> Unit) {
    // Order matters here: clip before background keeps the fill inside the rounded corners, and
    // clickable before padding makes the padded area part of the touch target.
    Column(
        modifier
            .clip(RoundedCornerShape(18.dp))
            .background(card)
            .border(1.dp, line, RoundedCornerShape(18.dp))
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(16.dp),
        content = content,
    )
}

@Composable
fun EmptyState(icon: ImageVector, title: String, text: String, modifier: Modifier = Modifier, action: @Composable (() -> Unit)? = null) {
    Column(modifier.fillMaxWidth().padding(36.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Box(Modifier.size(56.dp).clip(RoundedCornerShape(16.dp)).background(card), contentAlignment = Alignment.Center) {
            Icon(icon, null, tint = ink2)
        }
        Text(title, Modifier.padding(top = 14.dp), fontWeight = FontWeight.SemiBold)
        Text(text, Modifier.padding(top = 4.dp), color = ink3, fontSize = 14.sp, textAlign = TextAlign.Center)
        // The action gets its wrapper and top padding only when given, so no empty gap appears
        // without it.
        action?.let { Box(Modifier.padding(top = 16.dp)) { it() } }
    }
}

@Composable
fun Loading(modifier: Modifier = Modifier) {
    Box(modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = accent) }
}

@Composable
fun ErrorCard(msg: String, onRetry: (() -> Unit)? = null) {
    // This padding comes before CardBox's clip, so it spaces the card from its neighbours rather
    // than its content.
    CardBox(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Outlined.ErrorOutline, null, tint = danger)
            Text(msg, Modifier.weight(1f).padding(horizontal = 10.dp), fontSize = 14.sp)
            // The retry button appears only when onRetry is provided; the message's weight keeps
            // the button at the row end.
            if (onRetry != null) TextButton(onClick = onRetry) { Text("Try again") }
        }
    }
}

/** Horizontally scrolling single-select filter chips. */
@Composable
fun Chips(options: List<Pair<String, String>>, selected: String, onSelect: (String) -> Unit, modifier: Modifier = Modifier) {
    Row(modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // Selection compares keys. If selected matches no key, no chip is highlighted; if keys
        // repeat, every chip with that key shows as selected.
        options.forEach { (key, label) ->
            FilterChip(selected = key == selected, onClick = { onSelect(key) }, label = { Text(label) },
                colors = FilterChipDefaults.filterChipColors(
                    selectedContainerColor = Color(0xFFF4F4F5), selectedLabelColor = bg))
        }
    }
}

/** A read-only dropdown for picking one of [options], showing the label of the current [value]. */
@Composable
fun Dropdown(label: String, value: String, options: List<Pair<String, String>>, onChange: (String) -> Unit, modifier: Modifier = Modifier, disabled: Set<String> = emptySet()) {
    // Open state is local, so it survives recomposition but resets when the dropdown leaves
    // composition.
    var open by remember { mutableStateOf(false) }
    ExposedDropdownMenuBox(expanded = open, onExpandedChange = { open = it }, modifier = modifier) {
        // The field shows the label paired with value. A value with no matching option is shown
        // raw, e.g. value "x" with no "x" key displays "x".
        OutlinedTextField(
            value = options.firstOrNull { it.first == value }?.second ?: value, onValueChange = {},
            readOnly = true, label = { Text(label) }, singleLine = true,
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(open) },
            modifier = Modifier.fillMaxWidth().menuAnchor(MenuAnchorType.PrimaryNotEditable),
        )
        // Picking an item reports its key and closes the menu. Keys in disabled stay listed but
        // cannot be tapped.
        ExposedDropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            options.forEach { (k, l) ->
                DropdownMenuItem(
                    text = { Text(l) },
                    onClick = { onChange(k); open = false },
                    enabled = k !in disabled,
                )
            }
        }
    }
}

/** A row of reference-photo slots (from the phone and from backups) with an optional
 *  hint line below; the add buttons show while fewer than [limit] refs are set. */
@Composable
fun RefStrip(refs: List<Ref>, limit: Int, hint: String, busy: Boolean, onPhone: () -> Unit, onBackup: () -> Unit, onRemove: (Ref) -> Unit) {
    Column {
        // Thumbnails and add slots share one scrolling row, so many refs scroll sideways instead
        // of wrapping.
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            refs.forEach { r ->
                Box(Modifier.size(84.dp).clip(RoundedCornerShape(14.dp))) {
                    // Thumb passes whatever preview holds straight to Coil, resolving it through
                    // Api.url only when it is a String.
                    Thumb(r.preview, Modifier.matchParentSize())
                    Box(Modifier.align(Alignment.TopEnd).padding(4.dp).size(24.dp)
                        .clip(RoundedCornerShape(12.dp)).background(Color(0xCC000000))
                        .clickable { onRemove(r) },
                        contentAlignment = Alignment.Center) { Icon(Icons.Outlined.Close, "Remove", Modifier.size(15.dp)) }
                }
            }
            // Both add slots vanish together at the limit. With limit 3 and three refs, only the
            // three thumbnails remain; a limit of 0 or less never shows them.
            if (refs.size < limit) {
                // While busy, both slots are disabled and only the phone slot's label changes.
                SlotButton(Icons.Outlined.AddPhotoAlternate, if (busy) "Uploading…" else "Phone", onPhone, enabled = !busy)
                SlotButton(Icons.Outlined.CloudDownload, "Backup", onBackup, enabled = !busy)
            }
        }
        // A blank hint adds nothing below the row.
        if (hint.isNotBlank()) Text(hint, Modifier.padding(top = 6.dp), color = ink3, fontSize = 13.sp)
    }
}

@Composable
private fun SlotButton(icon: ImageVector, label: String, onClick: () -> Unit, enabled: Boolean) {
    // Size and corner radius match the RefStrip thumbnails, so slots and photos line up in the
    // row.
    Column(Modifier.size(84.dp).clip(RoundedCornerShape(14.dp)).border(1.dp, line, RoundedCornerShape(14.dp))
        .clickable(enabled = enabled, onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
        Icon(icon, null, tint = ink2)
        Text(label, Modifier.padding(top = 4.dp), color = ink2, fontSize = 12.sp)
    }
}

/** Bottom sheet listing backed-up photos; tapping one returns its BackupItem. */
@Composable
fun BackupPicker(onDismiss: () -> Unit, onPick: (BackupItem) -> Unit) {
    // Null means still loading, while an empty list means a finished load with no photos; the when
    // below depends on that difference.
    var items by remember { mutableStateOf<List<BackupItem>?>(null) }
    var err by remember { mutableStateOf<String?>(null) }
    // Keyed on Unit, the fetch runs once each time the sheet enters composition, not on
    // recomposition, so reopening the sheet fetches again.
    LaunchedEffect(Unit) {
        // Any thrown error, network or JSON, is caught and only its message is kept. A null
        // message leaves err null, so the loader stays on screen.
        runCatching {
            // Only photo items are requested, capped at 200, so items past the first 200 returned
            // are never listed.
            val res = Api.getObj("/api/backup/items?kind=photo&limit=200")
            res.optJSONArray("items")?.objects()?.map { BackupItem.from(it) } ?: emptyList()
        }.onSuccess { items = it }.onFailure { err = it.message }
    }
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = Color(0xFF111113)) {
        Text("Pick from your backup", Modifier.padding(horizontal = 20.dp), fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        // Checks run in order: error first, then loading, then empty, then the grid.
        when {
            err != null -> Box(Modifier.padding(20.dp)) { ErrorCard(err!!) }
            items == null -> Loading()
            items!!.isEmpty() -> EmptyState(Icons.Outlined.CloudOff, "No backed-up photos",
                "Turn on backup in the Backup tab, or pick a photo from the phone.")
            else -> LazyVerticalGrid(
                columns = GridCells.Adaptive(96.dp),
                modifier = Modifier.fillMaxWidth().heightIn(max = 520.dp).padding(12.dp),
                state = rememberLazyGridState(),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Keys let the lazy grid keep each tile's state stable. Lazy layouts reject
                // duplicate keys, so ids must be unique.
                items(items!!, key = { it.id }) { p ->
                    Thumb(p.thumb, Modifier.fillMaxWidth().height(96.dp).clip(RoundedCornerShape(10.dp)).clickable { onPick(p) })
                }
            }
        }
        // The spacer keeps the last grid row clear of the sheet's bottom edge.
        Spacer(Modifier.height(24.dp))
    }
}

/** Status pill colour. */
@Composable
fun StatusPill(status: String) {
    // The destructured bg shadows the top-level app colour inside this function. Unknown statuses
    // use neutral colours and show the raw text, e.g. "paused" renders as "paused".
    val (bg, fg, label) = when (status) {
        "done" -> Triple(Color(0xFF1E2A0B), accent, "Done")
        "failed" -> Triple(Color(0xFF3A1414), danger, "Failed")
        "running" -> Triple(Color(0xFF10233A), Color(0xFF6CB6FF), "Making")
        "queued" -> Triple(Color(0xFF232327), ink2, "Waiting")
        "cancelled" -> Triple(Color(0xFF232327), ink3, "Cancelled")
        else -> Triple(Color(0xFF232327), ink2, status)
    }
    // One clipped line keeps a long unknown status from wrapping and stretching the pill.
    Text(label, Modifier.clip(RoundedCornerShape(8.dp)).background(bg).padding(horizontal = 8.dp, vertical = 3.dp),
        color = fg, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, maxLines = 1,
        overflow = TextOverflow.Clip)
}

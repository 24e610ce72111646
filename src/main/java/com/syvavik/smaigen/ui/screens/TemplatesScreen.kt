/*
 * Two Compose screens for browsing templates and filling one in. TemplatesScreen fetches the
 * template list once, then filters it in memory by category chip and search text and shows it in a
 * grid grouped by category. Tapping a card pushes a route that opens TemplateScreen for that
 * template. TemplateScreen keeps field values, reference photos, model choice and extra text in
 * local state, and builds a live prompt preview from them. From there the user either starts
 * generation or hands refs and prompt to the full editor through shared app state.
 */
package com.syvavik.smaigen.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.SearchOff
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syvavik.smaigen.data.Api
import com.syvavik.smaigen.data.Template
import com.syvavik.smaigen.data.objects
import com.syvavik.smaigen.ui.AppState
import com.syvavik.smaigen.ui.Chips
import com.syvavik.smaigen.ui.Dropdown
import com.syvavik.smaigen.ui.EmptyState
import com.syvavik.smaigen.ui.ErrorCard
import com.syvavik.smaigen.ui.Header
import com.syvavik.smaigen.ui.Loading
import com.syvavik.smaigen.ui.RefStrip
import com.syvavik.smaigen.ui.Ref
import com.syvavik.smaigen.ui.Route
import com.syvavik.smaigen.ui.SectionTitle
import com.syvavik.smaigen.ui.Thumb
import com.syvavik.smaigen.ui.BackupPicker
import com.syvavik.smaigen.ui.LocalApp
import com.syvavik.smaigen.ui.card
import com.syvavik.smaigen.ui.line
import com.syvavik.smaigen.ui.ink2
import com.syvavik.smaigen.ui.ink3
import com.syvavik.smaigen.ui.accent
import kotlinx.coroutines.launch

/**
 * Pairs of category value to chip label; the empty value stands for no filter, which the filter
 * below treats as matching every category.
 */
private val CATS = listOf(
    "" to "All",
    "Professional Photography" to "Professional",
    "Creative Photography" to "Creative",
    "Video" to "Video"
)

/**
 * Holds the fetched list as null until the first load succeeds, so null means "not loaded yet" and
 * an empty list means "loaded, nothing returned".
 */
@Composable
fun TemplatesScreen() {
    val app = LocalApp.current
    var templates by remember { mutableStateOf<List<Template>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var category by rememberSaveable { mutableStateOf("") }
    var search by rememberSaveable { mutableStateOf("") }
    // Retry counter: bumping it re-keys the LaunchedEffect below, which re-runs the fetch.
    var tick by remember { mutableIntStateOf(0) }

    // Clears the previous error before each attempt; a failure only sets error and leaves any
    // earlier list in place.
    LaunchedEffect(tick) {
        error = null
        runCatching {
            // A missing "templates" array yields an empty list rather than an error.
            val arr = Api.getObj("/api/templates").optJSONArray("templates")
            arr?.objects()?.map { Template.from(it) } ?: emptyList()
        }.onSuccess { templates = it }
            .onFailure { error = it.message }
    }

    val all = templates ?: emptyList()
    // Category must match exactly unless it is empty; search is trimmed and matched
    // case-insensitively against name, description or subcategory. For example "  Port " becomes
    // "port" and matches a subcategory "Portrait".
    val filtered = all.filter { t ->
        (category.isEmpty() || t.category == category) &&
            (search.isBlank() || listOf(t.name, t.description, t.subcategory).any {
                // A blank search skips this test entirely, so whitespace-only input never filters
                // out items.
                it.contains(search.trim(), ignoreCase = true)
            })
    }

    Column(Modifier.fillMaxSize()) {
        Header("Templates")
        OutlinedTextField(
            search, { search = it },
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            placeholder = { Text("Search looks\u2026") },
            leadingIcon = { Icon(Icons.Outlined.Search, null) },
            singleLine = true,
            shape = RoundedCornerShape(14.dp)
        )
        // Chips writes the selected pair's first value into category, which is rememberSaveable
        // like search.
        Chips(CATS, category, { category = it }, Modifier.padding(horizontal = 16.dp, vertical = 10.dp))

        // Branch order matters: the error card shows only while nothing has loaded, so a failed
        // retry after a good load keeps showing the old grid.
        when {
            // Retry increments tick, which restarts the fetch effect.
            error != null && templates == null -> Box(Modifier.padding(16.dp)) { ErrorCard(error!!) { tick++ } }
            templates == null -> Loading()
            filtered.isEmpty() -> EmptyState(Icons.Outlined.SearchOff, "Nothing found",
                text = "Try another word or category.")
            else -> LazyVerticalGrid(
                columns = GridCells.Adaptive(160.dp),
                contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 24.dp, top = 4.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // groupBy keeps categories in order of first appearance; each group gets a
                // full-width header followed by its cards.
                filtered.groupBy { it.category }.forEach { (cat, list) ->
                    item(key = "h-$cat", span = { GridItemSpan(maxLineSpan) }) {
                        Text("$cat · ${list.size}", fontWeight = FontWeight.SemiBold, fontSize = 15.sp,
                            modifier = Modifier.padding(top = 8.dp))
                    }
                    // Item keys are template slugs and header keys are prefixed with "h-", and
                    // lazy grid keys must be unique across the whole grid.
                    items(list, key = { it.slug }) { t -> TemplateCard(t) { app.push(Route.TemplateOpen(t)) } }
                }
            }
        }
    }
}

/**
 * Card showing the first example image, a type badge, the name and a subcategory line; the caller
 * supplies the click action.
 */
@Composable
internal fun TemplateCard(t: Template, onClick: () -> Unit) {
    Column(
        Modifier
            .clip(RoundedCornerShape(16.dp))
            .background(card)
            .border(1.dp, line, RoundedCornerShape(16.dp))
            .clickable(onClick = onClick)
    ) {
        // The badge is drawn over the thumbnail inside the same Box, so it sits at the image's
        // top-left corner.
        Box {
            Thumb(t.examples.firstOrNull()?.also { Regex("\\.(mp4|mov|webm)$").containsMatchIn(it) },
                Modifier.fillMaxWidth().aspectRatio(0.8f))
            // Type text is shown with only its first character uppercased, for example "image"
            // becomes "Image".
            Text(
                t.type.replaceFirstChar { it.uppercase() },
                Modifier
                    .padding(8.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(0xCC000000))
                    .padding(horizontal = 7.dp, vertical = 2.dp),
                fontSize = 11.sp, fontWeight = FontWeight.SemiBold
            )
        }
        Column(Modifier.padding(12.dp)) {
            Text(t.name, fontWeight = FontWeight.SemiBold, fontSize = 14.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // Appends the minimum photo count when it is above zero: refsMin 1 gives "Portrait · 1
            // photo", 3 gives "Portrait · 3 photos", 0 gives just "Portrait".
            Text(t.subcategory + if (t.refsMin > 0) " · ${t.refsMin} photo${if (t.refsMin > 1) "s" else ""}" else "",
                color = ink3, fontSize = 12.sp, maxLines = 1)
        }
    }
}

// ---------- Template detail ----------

@Composable
fun TemplateScreen(t: Template) {
    // Detail screen for one template; all its state is remembered for this composition and read
    // back by the buttons at the bottom.
    val app = LocalApp.current
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Seeds every field with its default once; the map is keyed by field key and edited in place
    // by the inputs below.
    val values = remember { mutableStateMapOf<String, String>().apply { t.fields.forEach { put(it.key, it.default) } } }
    val refs = remember { mutableStateListOf<Ref>() }
    // extra and submitting are kept as MutableState objects so the holders themselves can be
    // passed to GenerateAction.
    val extraState = remember { mutableStateOf("") }
    var extra by extraState
    val submittingState = remember { mutableStateOf(false) }
    val submitting by submittingState
    var uploading by remember { mutableStateOf(false) }
    var showBackup by remember { mutableStateOf(false) }

    // Loads the catalog only when it is still empty, so model names can be resolved.
    LaunchedEffect(Unit) { if (app.models.isEmpty()) app.loadCatalog() }

    // Catalog models offered by this template, in the template's order
    val models = t.models.mapNotNull { id -> app.models.firstOrNull { it.id == id } }
    // Picks the first available catalog model, else the template's first id, else "". Before the
    // catalog loads, models is empty so the template's first id is used; once it loads, models
    // changes, the remember key differs and the choice is recomputed.
    val modelState = remember(models) {
        mutableStateOf(
            models.firstOrNull { it.available }?.id
                ?: t.models.firstOrNull() ?: ""
        )
    }
    var model by modelState

    // The strip allows at least refsMin photos even if refsMax is smaller; refsMax 0 with refsMin
    // 2 gives a limit of 2.
    val limit = maxOf(t.refsMax, t.refsMin)
    // The photo picker returns null when the user cancels, which leaves refs and uploading
    // untouched.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) {
            // Set before the coroutine starts so Generate is disabled at once. uploadPicked clears
            // it through the callback.
            uploading = true
            scope.launch { uploadPicked(ctx, uri, refs) { uploading = it } }
        }
    }

    Column(Modifier.fillMaxSize()) {
        Header(t.name, back = true)

        Column(
            Modifier
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
                .padding(bottom = 32.dp)
                .widthIn(max = 760.dp)
        ) {
            if (t.examples.isNotEmpty()) {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    items(t.examples) { url ->
                        Thumb(url, Modifier.height(120.dp))
                    }
                }
            }

            Text((t.category + " · " + t.subcategory).uppercase(), color = accent,
                fontSize = 11.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 14.dp))
            if (t.description.isNotBlank())
                Text(t.description, color = ink2, modifier = Modifier.padding(top = 6.dp))

            t.fields.forEach { f ->
                Spacer(Modifier.height(12.dp))
                // Select fields use their choices as both value and label; any other type is free
                // text.
                if (f.type == "select") {
                    Dropdown(f.label, values[f.key] ?: f.default, f.choices.map { it to it },
                        { values[f.key] = it })
                } else {
                    // Free-text values are cut to 300 characters as they are typed.
                    OutlinedTextField(values[f.key] ?: "", { values[f.key] = it.take(300) },
                        Modifier.fillMaxWidth(), label = { Text(f.label) })
                }
            }

            // With both refsMin and refsMax at zero the reference section is hidden entirely.
            if (limit > 0) {
                // Wording follows refsMin: 1 gives "Reference photo (needed)", 2 or more
                // "Reference photos (needed)", 0 "(optional)".
                SectionTitle(if (t.refsMin > 0)
                    "Reference photo${if (t.refsMin > 1) "s" else ""} (needed)"
                else "Reference photos (optional)")
                    RefStrip(refs, limit, t.refsHint, uploading,
                        onPhone = { picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                        onBackup = { showBackup = true },
                        onRemove = { refs.remove(it) })
            }

            SectionTitle("Model")
            // Unavailable models stay listed but are passed in the disabled set, so they show
            // without being selectable.
            Dropdown(
                "Made with", model,
                models.map { m -> m.id to "${m.name} · ${m.providerName.substringBefore(" ·")}" },
                { model = it },
                disabled = models.filterNot { it.available }.map { it.id }.toSet()
            )

            OutlinedTextField(extra, { extra = it.take(2000) },
                Modifier
                    .fillMaxWidth()
                    .padding(top = 12.dp),
                label = { Text("Add your own details (optional)") }, minLines = 2)
            SectionTitle("Prompt")
            // The preview is the template rendered with current values, plus the extra text after
            // a blank line when it is not blank.
            val promptTxt = t.render(values) + if (extra.isNotBlank()) "\n\n$extra" else ""
            Text(promptTxt, color = ink2, fontSize = 13.sp,
                modifier = Modifier
                    .clip(RoundedCornerShape(12.dp))
                    .background(card)
                    .padding(12.dp))

            // Generation is blocked while a submit or upload is running, while fewer than refsMin
            // photos are attached, or while no model is chosen.
            val needRefs = refs.size < t.refsMin
            val canGen = !submitting && !uploading && !needRefs && model.isNotEmpty()
            Button(
                onClick = { GenerateAction(scope, submittingState, t, values, refs, ctx, app, modelState, extraState)() },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 20.dp)
                    .height(52.dp),
                enabled = canGen,
                shape = RoundedCornerShape(14.dp)
            ) {
                // Label priority: submitting wins over missing photos, which wins over the
                // default.
                Text(when {
                    submitting -> "Starting\u2026"
                    needRefs -> "Add photos first"
                    else -> "Generate"
                })
            }
            // Replaces the shared pending refs with this screen's refs, stores the same prompt as
            // the preview and the template's negative prompt, then navigates to the editor.
            OutlinedButton(
                onClick = {
                    app.pendingRefs.clear(); app.pendingRefs.addAll(refs)
                    app.pendingPrompt = t.render(values) + if (extra.isNotBlank()) "\n\n$extra" else ""
                    Api.prefs.lastNeg = t.negativePrompt
                    app.go(Route.Create)
                },
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                shape = RoundedCornerShape(14.dp)
            ) { Text("Edit in full editor", fontWeight = FontWeight.Medium) }
        }
    }

    // Backup picks are appended as new refs and the dialog closes; it is drawn outside the
    // scrolling column.
    if (showBackup) BackupPicker(
        onDismiss = { showBackup = false },
        onPick = { s -> refs.add(Ref(s.ref, s.thumb, s.name)); showBackup = false }
    )
}

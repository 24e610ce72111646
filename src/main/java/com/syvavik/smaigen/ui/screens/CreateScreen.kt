/*
 * Shows the job creation form, where the user picks a job kind and a model of that kind, writes a
 * prompt, attaches reference images and option values, and then posts the job to the server. It
 * reads the model catalog and any prompt or references handed in from the shared app object, and
 * keeps the form in local Compose state. Kind, prompt and negative prompt use rememberSaveable,
 * while the references and the busy and uploading flags use plain remember. Photos picked on the
 * phone go through uploadPicked, which reports progress through the uploading flag. A successful
 * submit saves the negative prompt, switches to History and opens the new job.
 */
package com.syvavik.smaigen.ui.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syvavik.smaigen.data.Api
import com.syvavik.smaigen.ui.BackupPicker
import com.syvavik.smaigen.ui.Chips
import com.syvavik.smaigen.ui.Dropdown
import com.syvavik.smaigen.ui.EmptyState
import com.syvavik.smaigen.ui.Header
import com.syvavik.smaigen.ui.LocalApp
import com.syvavik.smaigen.ui.RefStrip
import com.syvavik.smaigen.ui.Ref
import com.syvavik.smaigen.ui.Route
import com.syvavik.smaigen.ui.SectionTitle
import com.syvavik.smaigen.ui.ink2
import com.syvavik.smaigen.ui.ink3
import com.syvavik.smaigen.ui.toast
import com.syvavik.smaigen.ui.warn
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

private val KINDS = listOf("image" to "Image", "edit" to "Edit", "video" to "Video", "workflow" to "Story", "audio" to "Voice")

@Composable
fun CreateScreen() {
    val app = LocalApp.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    var kind by rememberSaveable { mutableStateOf("image") }
    var prompt by rememberSaveable { mutableStateOf("") }
    var negative by rememberSaveable { mutableStateOf("") }
    val refs = remember { mutableStateListOf<Ref>() }
    var uploading by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var showBackup by remember { mutableStateOf(false) }

    // take over a prompt or references handed in from another screen
    LaunchedEffect(app.pendingPrompt, app.pendingRefs.size) {
        // The effect reruns when the pending prompt or the pending reference count changes. Each
        // value is cleared after it is copied, so it is taken only once, and the negative field is
        // refilled from the last negative prompt that was sent.
        app.pendingPrompt?.let {
            prompt = it
            negative = Api.prefs.lastNeg
            app.pendingPrompt = null
        }
        if (app.pendingRefs.isNotEmpty()) {
            // Duplicates are matched by url against refs already attached. For example, if refs
            // holds A and A, B is pending, only B is added. Repeats inside the pending list itself
            // are not checked.
            refs.addAll(app.pendingRefs.filter { p -> refs.none { it.url == p.url } })
            app.pendingRefs.clear()
            // incoming references turn a plain image job into an edit
            if (kind == "image") kind = "edit"
        }
    }

    // load the model catalog if it isn't there yet
    LaunchedEffect(Unit) { if (app.models.isEmpty()) app.loadCatalog() }

    val availableKinds = KINDS.filter { (k, _) -> app.models.any { it.type == k } }
    val typeModels = app.models.filter { it.type == kind }

    // user's pick wins when still offered, otherwise the first online one, otherwise the first one
    var selectedId by rememberSaveable(kind) { mutableStateOf("") }
    // selectedId is keyed on kind, so it starts empty after a kind switch and the fallbacks
    // decide. If every model of the kind is offline, the first one is still chosen and the button
    // stays disabled.
    val model = typeModels.find { it.id == selectedId }
        ?: typeModels.firstOrNull { it.available } ?: typeModels.firstOrNull()
    val modelId = model?.id

    // option selections reset when the model changes
    val optionValues = remember(modelId) {
        // Each option starts at its default. The map is rebuilt when modelId changes, so choices
        // made for the previous model are thrown away.
        mutableStateMapOf<String, String>().also { m -> model?.options?.forEach { m[it.key] = it.default } }
    }

    fun ingestPicked(uri: Uri?) {
        // The picker returns null when the user cancels, and nothing happens then. Because
        // uploading is set before the coroutine starts, the button is disabled at once.
        if (uri == null) return
        uploading = true
        scope.launch {
            uploadPicked(context, uri, refs) { uploading = it }
        }
    }

    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { ingestPicked(it) }

    Column(Modifier.fillMaxSize()) {
      Header("Create")

      if (app.models.isEmpty()) {
        // no models loaded - offer a retry instead of a blank screen
        EmptyState(Icons.Outlined.CloudOff, "No models", "Can't load the model list. Check your connection.") {
            Button(onClick = { scope.launch { app.loadCatalog() } }) { Text("Retry") }
        }
      } else Column(
        Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)
            .padding(bottom = 32.dp).widthIn(max = 760.dp)
      ) {
        Chips(availableKinds, kind, { kind = it })
        Spacer(Modifier.height(12.dp))

        if (model != null) {
            Dropdown(
                "Model", model.id,
                typeModels.map { it.id to "${it.name} · ${it.providerName.substringBefore(" ·")}" },
                { selectedId = it },
                disabled = typeModels.filter { !it.available }.map { it.id }.toSet(),
            )
            if (!model.available) {
                Text(model.reason ?: "This model is offline right now.", color = warn, fontSize = 13.sp, modifier = Modifier.padding(top = 6.dp))
            } else if (model.desc.isNotBlank()) {
                Text(model.desc, color = ink3, fontSize = 13.sp, modifier = Modifier.padding(top = 6.dp))
            }
        }

        // Input is cut to 4000 characters, so a longer paste is truncated rather than rejected.
        OutlinedTextField(
            prompt, { prompt = it.take(4000) }, Modifier.fillMaxWidth().padding(top = 12.dp),
            label = { Text(if (model?.promptOptional == true) "Background (or leave empty to use the reference as-is)" else "Prompt") },
            minLines = 4,
        )

        if (model?.negative == true) {
            // Input is cut to 1000 characters. The negative value is still sent and saved even
            // when this field is hidden.
            OutlinedTextField(
                negative, { negative = it.take(1000) }, Modifier.fillMaxWidth().padding(top = 10.dp),
                label = { Text("Can't have (optional)") },
                minLines = 2,
            )
        }

        if ((model?.refsMax ?: 0) > 0) {
            SectionTitle("References")
            // model is non-null here, because a null model makes the check above compare 0 > 0.
            // The hint text is shown only for edit jobs.
            RefStrip(refs, model!!.refsMax,
                if (kind == "edit") "The photo to change." else "",
                uploading,
                onPhone = { picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                onBackup = { showBackup = true },
                onRemove = { refs.remove(it) },
            )
        }

        model?.options?.forEach { f ->
            Spacer(Modifier.height(12.dp))
            Text(f.label, color = ink2, fontSize = 13.sp, modifier = Modifier.padding(bottom = 6.dp))
            // Each choice is both the value and its label. The selection shows the default until
            // the user taps a chip.
            Chips(f.choices.map { it to it }, optionValues[f.key] ?: f.default, { optionValues[f.key] = it })
        }

        // An edit needs at least one reference. needPrompt is false for a blank prompt only when
        // the model marks the prompt as optional.
        val needRef = kind == "edit" && refs.isEmpty()
        val needPrompt = prompt.isBlank() && model?.promptOptional != true
        Button(
            onClick = {
                if (model == null) return@Button
                busy = true
                scope.launch {
                    // References with a blank url are left out of the request, and all of them
                    // when the model takes none (the section is hidden then).
                    fun referenceIds(): List<String> =
                        if (model.refsMax > 0) refs.mapNotNull { it.url.ifBlank { null } } else emptyList()
                    runCatching {
                        // The job is posted with the trimmed texts, the filtered reference urls
                        // and the current option map. The reply is expected to carry the new job's
                        // "id".
                        val job = Api.obj("POST", "/api/jobs", JSONObject()
                            .put("model", model.id)
                            .put("prompt", prompt.trim())
                            .put("negative_prompt", negative.trim())
                            .put("refs", JSONArray(referenceIds()))
                            .put("options", JSONObject(optionValues.toMap()))
                            .put("source", "android"))
                        Api.prefs.lastNeg = negative.trim()
                        toast(context, "Started. It shows up in History.")
                        // The app switches to History first and then opens the new job by its
                        // returned id.
                        app.go(Route.History)
                        app.push(Route.JobOpen(job.getString("id")))
                    }.onFailure {
                        // The toast runs on the main dispatcher and shows the exception message.
                        withContext(Dispatchers.Main) { toast(context, it.message) }
                    }
                    // This runs after both success and failure, so the button is enabled again
                    // either way.
                    busy = false
                }
            },
            enabled = model != null && model.available && !busy && !uploading && !needRef && !needPrompt,
            modifier = Modifier.fillMaxWidth().padding(top = 22.dp).height(52.dp),
            shape = RoundedCornerShape(14.dp),
        ) { Text(when {
            // Labels are checked in order: busy, then a missing reference, then a missing prompt.
            // An offline model still reads "Generate" but stays disabled.
            busy -> "Starting…"
            needRef -> "Add the photo to edit"
            needPrompt -> "Write a prompt"
            else -> "Generate"
        }, fontWeight = FontWeight.SemiBold) }
      }
    }
    // The backup picker sits outside the Column, so it can open even while the empty state is
    // shown. A picked item is copied into a new Ref and added without the url check used for
    // pending refs.
    if (showBackup) BackupPicker(onDismiss = { showBackup = false },
      onPick = { ref -> refs.add(Ref(ref.ref, ref.thumb, ref.name)); showBackup = false })
}

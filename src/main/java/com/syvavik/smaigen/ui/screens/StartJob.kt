/*
 * Builds the job request from the template slug, the field values, the chosen model and the
 * reference URLs. It posts the request through Api.obj, then opens History and pushes the new
 * job's screen by the returned id. Any exception is shown as a toast.
 */
package com.syvavik.smaigen.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.syvavik.smaigen.data.Api
import com.syvavik.smaigen.data.Template
import com.syvavik.smaigen.ui.AppState
import com.syvavik.smaigen.ui.Ref
import com.syvavik.smaigen.ui.Route
import com.syvavik.smaigen.ui.toast
import org.json.JSONArray
import org.json.JSONObject

// Submits a generation job for the template and opens it; clears the busy flag in every case.
suspend fun startJob(
    template: Template,
    values: SnapshotStateMap<String, String>,
    refs: SnapshotStateList<Ref>,
    context: Context,
    app: AppState,
    model: MutableState<String>,
    extra: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        val body = JSONObject().put("template", template.slug)
            .put("fields", JSONObject(values.toMap()))
            .put("model", model.value)
            .put("refs", JSONArray(refs.map { it.url }))
            .put("source", "android")
        // A blank or whitespace-only extra prompt leaves the prompt key out of the body entirely.
        if (!extra.value.isBlank()) {
            body.put("prompt", extra.value)
        }
        val data = Api.obj("POST", "/api/jobs", body)
        toast(context, "Started. It shows up in History.")
        app.go(Route.History)
        // getString throws if the response has no id. That lands in the catch after the toast and
        // the History navigation have already happened.
        app.push(Route.JobOpen(data.getString("id")))
    } catch (e: Exception) {
        toast(context, e.message)
    } finally {
        busy.value = false
    }
}

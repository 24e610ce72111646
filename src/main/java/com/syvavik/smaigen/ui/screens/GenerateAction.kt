/*
 * Wraps the Generate click handler as a function object: GenerateAction captures the screen's
 * state and, when invoked, calls generateAction. generateAction sets the busy flag synchronously
 * and then launches startJob in the given scope. startJob is what sets the flag back to false when
 * it finishes.
 */
package com.syvavik.smaigen.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.syvavik.smaigen.data.Template
import com.syvavik.smaigen.ui.AppState
import com.syvavik.smaigen.ui.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class GenerateAction(
    val scope: CoroutineScope,
    val busy: MutableState<Boolean>,
    val template: Template,
    val values: SnapshotStateMap<String, String>,
    val refs: SnapshotStateList<Ref>,
    val context: Context,
    val app: AppState,
    val model: MutableState<String>,
    val extra: MutableState<String>,
) : () -> Any? {
    /**
     * Returns the launched Job, typed as Any? to fit the () -> Any? signature.
     */
    override fun invoke(): Any? {
        return generateAction(scope, busy, template, values, refs, context, app, model, extra)
    }
}

/** Generate's click handler: marks the screen busy and starts the template job. */
fun generateAction(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    template: Template,
    values: SnapshotStateMap<String, String>,
    refs: SnapshotStateList<Ref>,
    context: Context,
    app: AppState,
    model: MutableState<String>,
    extra: MutableState<String>,
): Job {
    // Set before launching, so the flag is already true when launch returns, before startJob has
    // run.
    busy.value = true
    return scope.launch { startJob(template, values, refs, context, app, model, extra, busy) }
}

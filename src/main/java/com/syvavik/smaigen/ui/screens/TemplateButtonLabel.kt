package com.syvavik.smaigen.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.text.font.FontWeight
import com.syvavik.smaigen.data.Template
import com.syvavik.smaigen.ui.Ref

@Composable
fun RowScope.TemplateButtonLabel(
    missing: Boolean,
    template: Template,
    refs: SnapshotStateList<Ref>,
    busy: MutableState<Boolean>,
) {
    // This text takes precedence over the busy state. For example, refsMin 3 with one ref reads
    // "Add 2 more photos", and with two refs reads "Add 1 more photo".
    val s = if (missing) {
        "Add " + (template.refsMin - refs.size) + " more photo" + (if (template.refsMin - refs.size > 1) "s" else "")
    } else {
        if (busy.value) "Starting\u2026" else "Generate"
    }
    Text(s, fontWeight = FontWeight.SemiBold)
}

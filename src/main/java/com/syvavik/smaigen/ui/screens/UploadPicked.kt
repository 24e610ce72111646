/*
 * Uploads one picked image as a reference. On success it appends the resulting Ref to refs, and on
 * failure it toasts the error message. In both cases it then calls uploading(false).
 */
package com.syvavik.smaigen.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.syvavik.smaigen.ui.Ref
import com.syvavik.smaigen.ui.toast
import com.syvavik.smaigen.ui.uploadRef

suspend fun uploadPicked(
    context: Context,
    uri: Uri,
    refs: SnapshotStateList<Ref>,
    uploading: (Boolean) -> Unit,
) {
    runCatching { uploadRef(context, uri) }
        .onSuccess { refs.add(it) }
        .onFailure { toast(context, it.message) }
    uploading(false)
}

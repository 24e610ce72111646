/*
 * Calls serverItemsLoad with true as its final argument, but only when the loading flag is false
 * at the moment of the call.
 */
package com.syvavik.smaigen.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.syvavik.smaigen.data.BackupItem

internal suspend fun loadServerItemsIfIdle(
    loading: MutableState<Boolean>,
    kind: MutableState<String>,
    next: MutableState<String>,
    items: MutableState<List<BackupItem>>,
    total: MutableIntState,
    bytes: MutableLongState,
    err: MutableState<String>,
) {
    // Skip while another load is still running.
    if (loading.value) {
        // A skipped call is not queued. A later call, such as the grid item's effect rerunning for
        // a new item count, must ask again.
        return
    }

    serverItemsLoad(
        loading,
        kind,
        next,
        items,
        total,
        bytes,
        err,
        true,
    )
}

/*
 * Starts the server item listing by calling serverItemsLoad with the given state holders and false
 * as its final argument.
 */
package com.syvavik.smaigen.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.syvavik.smaigen.data.BackupItem

internal suspend fun initialServerItemsLoad(
    loading: MutableState<Boolean>,
    kind: MutableState<String>,
    next: MutableState<String>,
    items: MutableState<List<BackupItem>>,
    total: MutableIntState,
    bytes: MutableLongState,
    err: MutableState<String>,
) {
    // Unlike loadServerItemsIfIdle, this does not check the loading flag first, and it passes
    // false instead of true.
    serverItemsLoad(
        loading,
        kind,
        next,
        items,
        total,
        bytes,
        err,
        false,
    )
}

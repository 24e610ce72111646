/*
 * Shows the loading indicator at the end of the server items grid. A launched effect ties further
 * loading to the current list size.
 */
package com.syvavik.smaigen.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.syvavik.smaigen.data.BackupItem
import com.syvavik.smaigen.ui.Loading

// Trailing grid item: shows a spinner and loads the next page whenever the item count changes.
@Composable
internal fun LazyGridItemScope.ServerItemsGridItem(
    kind: MutableState<String>,
    items: MutableState<List<BackupItem>>,
    loading: MutableState<Boolean>,
    next: MutableState<String>,
    total: MutableIntState,
    bytes: MutableLongState,
    err: MutableState<String>,
) {
    val itemCount = items.value.size
    // Keying on the size restarts the effect only when the item count changes. A load that adds no
    // items, or a recomposition at the same count, does not trigger another load.
    LaunchedEffect(itemCount) {
        loadServerItemsIfIdle(
            loading,
            kind,
            next,
            items,
            total,
            bytes,
            err,
        )
    }
    Loading()
}

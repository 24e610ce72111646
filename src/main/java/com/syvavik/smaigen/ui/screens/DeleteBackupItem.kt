/*
 * Deletes one backup item on the server by its id. Success pops the app state, and any thrown
 * error is caught and shown as a toast.
 */
package com.syvavik.smaigen.ui.screens

import android.content.Context
import com.syvavik.smaigen.data.Api
import com.syvavik.smaigen.data.BackupItem
import com.syvavik.smaigen.ui.AppState
import com.syvavik.smaigen.ui.toast

internal suspend fun deleteBackupItem(item: BackupItem, state: AppState, context: Context) {
    runCatching { Api.call("DELETE", "/api/backup/items/${item.id}") }.onSuccess {
        state.pop()
    }.onFailure { error ->
        toast(context, error.message)
    }
}

/*
 * Binds one backup item to an open callback, giving a no-argument click action.
 */
package com.syvavik.smaigen.ui.screens

import com.syvavik.smaigen.data.BackupItem

private class OpenBackupItemAction(
    private val onOpen: (BackupItem) -> Unit,
    private val item: BackupItem,
) : () -> Unit {
    override fun invoke() {
        onOpen(item)
    }

}

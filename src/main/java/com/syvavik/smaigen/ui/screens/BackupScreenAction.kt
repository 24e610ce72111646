package com.syvavik.smaigen.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Zero-argument callback for runBackupAction; it holds the state holders themselves, never
 * snapshots of their values.
 */
private class BackupScreenAction(
    private val state0: MutableState<Any>,
    private val state1: MutableState<Any>,
    private val state2: MutableState<Any>,
    private val context: Context,
    private val scope: CoroutineScope,
    private val state5: MutableState<Any>,
) : () -> Any {
    override fun invoke(): Any {
        val first = state0
        val second = state1
        val third = state2
        return runBackupAction(first, second, third, context, scope, state5)
    }

}

package com.syvavik.smaigen.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Zero-argument callback for runBackupAction; it holds the state holders themselves, never
 * snapshots of their values.
 */
internal class BackupScreenAction(
    private val state0: MutableState<JSONObject>,
    private val state1: MutableState<Pair<Int, Int>>,
    private val state2: MutableState<String?>,
    private val context: Context,
    private val scope: CoroutineScope,
    private val state5: MutableIntState,
) : () -> Any {
    override fun invoke(): Any {
        val first = state0
        val second = state1
        val third = state2
        return runBackupAction(first, second, third, context, scope, state5)
    }

}

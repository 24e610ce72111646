/*
 * Wraps the backup screen's state holders, context and scope in a no-argument function object.
 * Calling it forwards all six to runBackupAction and returns that call's result.
 */
package com.syvavik.smaigen.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class BackupScreenAction(
    private val last: MutableState<JSONObject>,
    private val counts: MutableState<Pair<Int, Int>>,
    private val note: MutableState<String?>,
    private val context: Context,
    private val scope: CoroutineScope,
    private val reload: MutableIntState,
) : () -> Any {
    override fun invoke(): Any {
        return runBackupAction(last, counts, note, context, scope, reload)
    }

}

/*
 * Saves an output to the phone and shows a toast with either a fixed success message or the caught
 * error's message.
 */
package com.syvavik.smaigen.ui.screens

import android.content.Context

import com.syvavik.smaigen.data.Output
import com.syvavik.smaigen.ui.toast

internal suspend fun saveOutputToPhone(
    context: Context,
    o: Output,
) {
    runCatching { saveToPhone(context, o) }
        .onSuccess { toast(context, "Saved to the phone's gallery") }
        .onFailure { toast(context, it.message) }
}

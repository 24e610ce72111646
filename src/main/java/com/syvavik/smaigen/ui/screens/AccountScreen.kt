package com.syvavik.smaigen.ui.screens

import android.Manifest
import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import com.syvavik.smaigen.backup.BackupWorker
import com.syvavik.smaigen.data.Api
import com.syvavik.smaigen.data.DeviceReport
import com.syvavik.smaigen.ui.CardBox
import com.syvavik.smaigen.ui.Header
import com.syvavik.smaigen.ui.LocalApp
import com.syvavik.smaigen.ui.Route
import com.syvavik.smaigen.ui.SectionTitle
import com.syvavik.smaigen.ui.accent
import com.syvavik.smaigen.ui.danger
import com.syvavik.smaigen.ui.ink3
import com.syvavik.smaigen.ui.toast
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun AccountScreen() {
    val app = LocalApp.current
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var changing by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize()) {
        Header("Account")
        Column(Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 16.dp).padding(bottom = 32.dp)) {
            app.user?.let { u ->
                CardBox(Modifier.fillMaxWidth()) {
                    Text(u.name, fontWeight = FontWeight.SemiBold, fontSize = 18.sp)
                    Text("${u.username} · ${u.role}", color = ink3, fontSize = 14.sp)
                }
            }
            SectionTitle("This phone")
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                LinkRow("Updates") { app.push(Route.Updates) }
                LinkRow("Permissions") { app.push(Route.Permissions) }
                LinkRow("Device info") { app.push(Route.DeviceInfo) }
                LinkRow("Change password") { changing = true }
            }
            OutlinedButton(
                onClick = {
                    scope.launch {
                        // The server is told when it can be reached; the phone signs out either way.
                        runCatching { Api.obj("POST", "/api/auth/logout") }
                        BackupWorker.cancel(ctx)
                        Api.prefs.signOut()
                        Api.signedIn.value = false
                    }
                },
                modifier = Modifier.fillMaxWidth().padding(top = 24.dp),
            ) { Text("Sign out", color = danger) }
        }
    }
    if (changing) PasswordDialog(required = false) { changing = false }
}

@Composable
private fun LinkRow(label: String, onClick: () -> Unit) {
    CardBox(Modifier.fillMaxWidth(), onClick = onClick) { Text(label) }
}

/** Current and new password; when [required] it cannot be dismissed. [onDone] follows a success or a cancel. */
@Composable
fun PasswordDialog(required: Boolean, onDone: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var current by remember { mutableStateOf("") }
    var new by remember { mutableStateOf("") }
    var err by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }

    AlertDialog(
        onDismissRequest = { if (!required) onDone() },
        properties = DialogProperties(dismissOnBackPress = !required, dismissOnClickOutside = !required),
        title = { Text(if (required) "Choose a new password" else "Change password") },
        text = {
            Column {
                if (required) Text("Your admin asks you to change the password you were given.", color = ink3, fontSize = 14.sp)
                OutlinedTextField(current, { current = it }, Modifier.fillMaxWidth().padding(top = 8.dp),
                    label = { Text("Current password") }, singleLine = true,
                    visualTransformation = PasswordVisualTransformation())
                OutlinedTextField(new, { new = it }, Modifier.fillMaxWidth().padding(top = 8.dp),
                    label = { Text("New password") }, singleLine = true,
                    visualTransformation = PasswordVisualTransformation())
                err?.let { Text(it, color = danger, fontSize = 14.sp, modifier = Modifier.padding(top = 8.dp)) }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    busy = true; err = null
                    scope.launch {
                        runCatching {
                            Api.obj("POST", "/api/auth/password", JSONObject().put("current", current).put("new", new))
                        }.onSuccess {
                            toast(ctx, "Password changed")
                            onDone()
                        }.onFailure { err = it.message }
                        busy = false
                    }
                },
                enabled = !busy && current.isNotEmpty() && new.isNotEmpty(),
            ) { Text("Save") }
        },
        dismissButton = if (required) null else { { TextButton(onClick = onDone) { Text("Cancel") } } },
    )
}

@Composable
fun PermissionsScreen() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Bumped after each answer, so the states below are read again.
    var tick by remember { mutableIntStateOf(0) }
    val media = remember(tick) { DeviceReport.media(ctx) }
    val notify = remember(tick) { DeviceReport.notifications(ctx) }
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        tick++
        scope.launch { DeviceReport.report(ctx) }
    }

    Column(Modifier.fillMaxSize()) {
        Header("Permissions", back = true)
        Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            PermissionRow("Photos and videos", "Needed to back them up",
                when {
                    media.photos && media.videos -> "Allowed"
                    media.any -> "Partly allowed"
                    else -> "Not allowed"
                }, media.photos && media.videos) { ask.launch(DeviceReport.mediaPermissions) }
            PermissionRow("Notifications", "Backup progress and app updates",
                if (notify) "Allowed" else "Not allowed", notify) {
                // Below Android 13 notifications are switched on in the system settings.
                if (Build.VERSION.SDK_INT >= 33) ask.launch(arrayOf(Manifest.permission.POST_NOTIFICATIONS))
                else ctx.startActivity(Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, ctx.packageName)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }
    }
}

@Composable
private fun PermissionRow(title: String, why: String, state: String, granted: Boolean, onAsk: () -> Unit) {
    CardBox(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(title, fontWeight = FontWeight.SemiBold)
                Text(why, color = ink3, fontSize = 13.sp)
                Text(state, color = if (granted) accent else danger, fontSize = 13.sp)
            }
            if (!granted) Button(onClick = onAsk) { Text("Allow") }
        }
    }
}

@Composable
fun DeviceInfoScreen() {
    val ctx = LocalContext.current
    val report = remember { DeviceReport.json(ctx) }
    // Nested objects (the last backup) are shown one row per key.
    val rows = listOf("Device id" to (Api.prefs.deviceId ?: "—")) + report.keys().asSequence().flatMap { k ->
        val v = report.get(k)
        if (v is JSONObject) v.keys().asSequence().map { "$k $it" to v.get(it).toString() }
        else sequenceOf(k to v.toString())
    }

    Column(Modifier.fillMaxSize()) {
        Header("Device info", back = true)
        Column(Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 16.dp).padding(bottom = 32.dp)) {
            Text("What this phone reports to your admin.", color = ink3, fontSize = 14.sp, modifier = Modifier.padding(bottom = 10.dp))
            CardBox(Modifier.fillMaxWidth()) {
                rows.forEach { (label, value) ->
                    Row(Modifier.padding(vertical = 4.dp)) {
                        Text(label, Modifier.weight(1f), color = ink3, fontSize = 14.sp)
                        Text(value, Modifier.weight(1f), fontSize = 14.sp)
                    }
                }
            }
        }
    }
}

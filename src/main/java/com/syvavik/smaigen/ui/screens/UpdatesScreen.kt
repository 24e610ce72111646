package com.syvavik.smaigen.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syvavik.smaigen.BuildConfig
import com.syvavik.smaigen.data.Api
import com.syvavik.smaigen.data.humanBytes
import com.syvavik.smaigen.ui.CardBox
import com.syvavik.smaigen.ui.Chips
import com.syvavik.smaigen.ui.Header
import com.syvavik.smaigen.ui.SectionTitle
import com.syvavik.smaigen.ui.danger
import com.syvavik.smaigen.ui.ink2
import com.syvavik.smaigen.ui.ink3
import com.syvavik.smaigen.update.Release
import com.syvavik.smaigen.update.Updater
import kotlinx.coroutines.launch

@Composable
fun UpdatesScreen() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var channel by remember { mutableStateOf(Api.prefs.updateChannel) }
    var auto by remember { mutableStateOf(Api.prefs.autoUpdateCheck) }
    var busy by remember { mutableStateOf(false) }
    var checked by remember { mutableStateOf(false) }
    var release by remember { mutableStateOf<Release?>(null) }
    var status by remember { mutableStateOf<String?>(null) }
    var err by remember { mutableStateOf<String?>(null) }

    Column(Modifier.fillMaxSize()) {
        Header("Updates", back = true)
        Column(Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 16.dp).padding(bottom = 32.dp)) {
            CardBox(Modifier.fillMaxWidth()) {
                Text("Installed version", color = ink3, fontSize = 13.sp)
                Text(BuildConfig.VERSION_NAME, fontWeight = FontWeight.SemiBold)
            }
            SectionTitle("Channel")
            Chips(listOf("stable" to "Stable", "beta" to "Beta"), channel, {
                channel = it; Api.prefs.updateChannel = it; release = null; checked = false
                Updater.schedule(ctx)
            })
            Row(Modifier.fillMaxWidth().padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Check automatically", Modifier.weight(1f))
                Switch(auto, { auto = it; Api.prefs.autoUpdateCheck = it; Updater.schedule(ctx) })
            }
            OutlinedButton(
                onClick = {
                    busy = true; err = null
                    scope.launch {
                        runCatching { Updater.check() }
                            .onSuccess { release = it; checked = true }
                            .onFailure { err = it.message }
                        busy = false
                    }
                },
                enabled = !busy,
                modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
            ) { Text("Check for updates") }

            val r = release
            if (r != null && r.update) {
                CardBox(Modifier.fillMaxWidth().padding(top = 16.dp)) {
                    Text("Version ${r.versionName} · ${humanBytes(r.bytes)}", fontWeight = FontWeight.SemiBold)
                    if (r.notes.isNotBlank()) Text(r.notes, color = ink2, fontSize = 14.sp, modifier = Modifier.padding(top = 6.dp))
                    Button(
                        onClick = {
                            busy = true; err = null
                            scope.launch {
                                runCatching { Updater.install(ctx, r) { status = it } }
                                    .onFailure { err = it.message }
                                status = null
                                busy = false
                            }
                        },
                        enabled = !busy,
                        modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                    ) { Text(status ?: "Install") }
                }
            } else if (checked) {
                Text("The app is up to date.", color = ink2, modifier = Modifier.padding(top = 16.dp))
            }
            err?.let { Text(it, color = danger, fontSize = 14.sp, modifier = Modifier.padding(top = 12.dp)) }
        }
    }
}

/*
 * Renders the sign-in form and signs the user in against a configurable server. Form values live
 * in remembered mutable states, and submit() reads them when the button or the keyboard's Done
 * action fires. It checks the address, stores it, posts the credentials with a device report, then
 * saves the returned device id, user and token and flips Api.signedIn. The busy flag blocks a
 * second request while one is running. Failures become a readable message shown above the button.
 */
package com.syvavik.smaigen.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syvavik.smaigen.backup.SyncDb
import com.syvavik.smaigen.data.Api
import com.syvavik.smaigen.data.BackupScope
import com.syvavik.smaigen.data.DeviceReport
import com.syvavik.smaigen.ui.accent
import com.syvavik.smaigen.ui.bg
import com.syvavik.smaigen.ui.danger
import com.syvavik.smaigen.ui.ink2
import com.syvavik.smaigen.ui.ink3
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException

@Composable
fun LoginScreen() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Server and username start from stored prefs (username is empty when no user is stored). The
    // password always starts empty.
    val server = remember { mutableStateOf(Api.prefs.server) }
    val username = remember { mutableStateOf(Api.prefs.user?.optString("username") ?: "") }
    val password = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf<String?>(null) }
    val showServer = remember { mutableStateOf(false) }

    // Repeats the button's enabled check because the password field's Done action calls submit()
    // directly, bypassing the button.
    fun submit() {
        if (busy.value || username.value.isBlank() || password.value.isEmpty()) return
        val s = server.value.trim().trimEnd('/')
        if (!s.startsWith("https://") &&
            !s.startsWith("http://192.168.") && !s.startsWith("http://10.0.2.2")
        ) {
            err.value = "The server address must start with https://"; return
        }
        // Set before launching so a second tap or Done in the same moment returns at the guard
        // above.
        busy.value = true; err.value = null
        scope.launch {
            try {
                // The calls below pass only paths, so the address is saved before any of them. It
                // stays saved even if login then fails.
                Api.prefs.server = s  // before login
                val body = JSONObject()
                    .put("username", username.value.trim())
                    .put("password", password.value)
                    .put("device", DeviceReport.json(ctx).apply {
                        // A device id stored from an earlier login is sent back inside the device
                        // object. Without one, the object goes without an id.
                        Api.prefs.deviceId?.let { put("id", it) }
                    })
                val res = Api.obj("POST", "/api/auth/login", body)
                val newUser = res.getJSONObject("user")
                val oldUser = Api.prefs.user
                // Local sync data is wiped before the new user is written, when no user was stored
                // or the ids differ. optInt yields 0 for a missing id, so two users both lacking
                // an id count as the same account.
                if (oldUser == null || oldUser.optInt("id") != newUser.optInt("id")) SyncDb(ctx).resetAll() // new account
                // optString gives an empty string when the response has no device_id.
                Api.prefs.deviceId = res.optString("device_id")
                Api.prefs.user = newUser
                // getString throws when the token is missing, and the catch below turns that into
                // an error message while signedIn stays false.
                Api.prefs.token = res.getString("token")
                // Fetching the backup scope is best effort. Any failure or missing field leaves
                // the stored scope unchanged and does not fail the login.
                runCatching { Api.getObj("/api/devices/me") }.getOrNull()
                    ?.optJSONObject("backup_scope")
                    ?.let { Api.prefs.scope = BackupScope.from(it) }
                // Set last so the app leaves this screen only after every pref above is saved.
                Api.signedIn.value = true
            } catch (e: Exception) {
                // For other exceptions the message may be null, in which case err becomes null and
                // no error text is shown.
                err.value = when (e) {
                    is UnknownHostException -> "Can't find the server. Check the address and your connection."
                    is ConnectException,
                    is SocketTimeoutException -> "Can't reach the server."
                    is SSLException -> "The server's HTTPS certificate is not valid."
                    else -> e.message
                }
            } finally {
                // Runs on success and failure alike, so the button and Done action become usable
                // again.
                busy.value = false
            }
        }
    }

    Box(
        Modifier.fillMaxSize().background(bg).systemBarsPadding().imePadding(),
        contentAlignment = Alignment.Center
    ) {
        // Width is capped at 440dp on wide screens. Scrolling together with imePadding keeps the
        // fields reachable while the keyboard is open.
        Column(
            Modifier.widthIn(max = 440.dp).fillMaxWidth().verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Box(
                Modifier.size(60.dp).clip(RoundedCornerShape(18.dp)).background(accent),
                contentAlignment = Alignment.Center
            ) {
                Text("SM", color = Color(0xFF0B0D02), fontSize = 21.sp,
                    fontWeight = FontWeight.ExtraBold)
            }
            Text("SM AI Gen", fontSize = 30.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(top = 20.dp))
            Text("Sign in with the account your admin gave you.",
                color = ink2, modifier = Modifier.padding(top = 4.dp, bottom = 22.dp))

            OutlinedTextField(
                value = username.value, onValueChange = { username.value = it },
                label = { Text("Username") }, singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Ascii,
                    imeAction = ImeAction.Next)
            )
            OutlinedTextField(
                value = password.value, onValueChange = { password.value = it },
                label = { Text("Password") }, singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Password,
                    imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(
                    onDone = { submit() })
            )

            // The server field is hidden until the toggle below is pressed.
            if (showServer.value) {
                OutlinedTextField(
                    value = server.value, onValueChange = { server.value = it },
                    label = { Text("Server address") }, singleLine = true,
                    modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
                    supportingText = { Text("Usually https://photos.example") },
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Uri)
                )
            }

            err.value?.let { Text(it, color = danger, fontSize = 14.sp,
                modifier = Modifier.padding(top = 12.dp)) }

            Button(
                onClick = { submit() },
                modifier = Modifier.fillMaxWidth().padding(top = 18.dp).height(52.dp),
                enabled = !busy.value && username.value.isNotBlank() &&
                        password.value.isNotEmpty(),
                shape = RoundedCornerShape(14.dp)
            ) {
                // While a request runs, a spinner replaces the label.
                if (busy.value) CircularProgressIndicator(Modifier.size(22.dp),
                    strokeWidth = 2.dp)
                else Text("Sign in", fontWeight = FontWeight.SemiBold)
            }

            TextButton(onClick = { showServer.value = !showServer.value },
                modifier = Modifier.padding(top = 6.dp)) {
                Text(if (showServer.value) "Hide server address"
                    else "Server: " + server.value.removePrefix("https://"),
                    color = ink3, fontSize = 13.sp)
            }
            Text("This phone is registered to your account when you sign in. " +
                    "Your admin can see the phone's model and status, never your photos.",
                color = ink3, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp))
        }
    }
}

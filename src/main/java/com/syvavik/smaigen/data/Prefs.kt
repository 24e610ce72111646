/*
 * Persists app settings in an EncryptedSharedPreferences file and exposes each setting as a
 * property, where the getter reads the file and the setter writes through with apply().
 * JSON-valued settings are stored as strings and parsed on read, and unparseable data is treated
 * as absent. signOut clears the session keys but keeps the server, device id and update settings.
 */
package com.syvavik.smaigen.data

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import org.json.JSONObject

// ---------------- prefs ----------------

/**
 * Encrypted persistent settings (Android Keystore-backed EncryptedSharedPreferences).
 * If the encrypted store cannot be opened it is deleted and created afresh.
 */
class Prefs(ctx: Context) {
    private val sp: SharedPreferences = try {
        val masterKey = MasterKey.Builder(ctx).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
        EncryptedSharedPreferences.create(ctx, "smaigen_secure", masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM)
    } catch (e: Exception) {
        // Deleting the file drops the unreadable entries, so every stored setting is lost and the
        // second attempt starts empty; a failure at this point is not caught.
        ctx.deleteSharedPreferences("smaigen_secure")
        val masterKey = MasterKey.Builder(ctx).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
        EncryptedSharedPreferences.create(ctx, "smaigen_secure", masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM)
    }
    var server: String get() = sp.getString("server", null) ?: "https://api.example"
        set(v) { sp.edit().putString("server", v.trim().trimEnd('/')).apply() }
    var token: String? get() = sp.getString("token", null)
        set(v) { sp.edit().putString("token", v).apply() }
    var deviceId: String? get() = sp.getString("device_id", null)
        set(v) { sp.edit().putString("device_id", v).apply() }
    /**
     * A stored string that is not valid JSON reads as null instead of throwing.
     */
    var user: JSONObject? get() = sp.getString("user", null)?.let { runCatching { JSONObject(it) }.getOrNull() }
        set(v) { sp.edit().putString("user", v?.toString()).apply() }
    /**
     * BackupScope.from receives null when the key is missing or unparseable.
     */
    var scope: BackupScope
        get() = BackupScope.from(sp.getString("scope", null)?.let { runCatching { JSONObject(it) }.getOrNull() })
        set(v) { sp.edit().putString("scope", v.toJson().toString()).apply() }
    /** Which update track to follow; defaults to "stable". */
    var updateChannel: String get() = sp.getString("update_channel", "stable") ?: "stable"
        set(v) { sp.edit().putString("update_channel", v).apply() }
    var autoUpdateCheck: Boolean get() = sp.getBoolean("auto_update", true)
        set(v) { sp.edit().putBoolean("auto_update", v).apply() }
    /** Cached last-backup snapshot; an empty object when unset or unreadable. */
    var lastBackup: JSONObject
        get() = sp.getString("last_backup", null)?.let { runCatching { JSONObject(it) }.getOrNull() } ?: JSONObject()
        set(v) { sp.edit().putString("last_backup", v.toString()).apply() }
    var lastNeg: String get() = sp.getString("neg", "") ?: ""
        set(v) { sp.edit().putString("neg", v).apply() }
    /**
     * Signed-in status depends only on a token being present, so user may still be null.
     */
    val signedIn get() = token != null
    fun signOut() = sp.edit().remove("token").remove("user").remove("scope").remove("last_backup").apply()
}

package com.syvavik.smaigen.data

import org.json.JSONArray
import org.json.JSONObject

/** What this phone backs up; kept in prefs and on the server per device. */
data class BackupScope(
    val on: Boolean = false,
    val mode: String = "all", // "all" or "albums"
    val albums: List<String> = emptyList(),
    val videos: Boolean = true,
    val wifiOnly: Boolean = true,
    val chargingOnly: Boolean = false,
) {
    fun toJson(): JSONObject = JSONObject().put("on", on).put("mode", mode).put("albums", JSONArray(albums))
        .put("videos", videos).put("wifi_only", wifiOnly).put("charging_only", chargingOnly)

    companion object {
        /** Null or missing keys give the defaults. */
        fun from(j: JSONObject?): BackupScope {
            val d = BackupScope()
            if (j == null) return d
            return BackupScope(
                on = j.optBoolean("on", d.on),
                mode = j.optString("mode", d.mode),
                albums = j.optJSONArray("albums")?.strings() ?: d.albums,
                videos = j.optBoolean("videos", d.videos),
                wifiOnly = j.optBoolean("wifi_only", d.wifiOnly),
                chargingOnly = j.optBoolean("charging_only", d.chargingOnly),
            )
        }
    }
}

package com.syvavik.smaigen.data

import org.json.JSONObject

/** A photo or video kept on the server; [ref] is its url, the one a generation takes as a reference. */
data class BackupItem(val id: String, val kind: String, val name: String, val thumb: String, val ref: String) {
    companion object {
        fun from(j: JSONObject) = BackupItem(
            j.optString("id"), j.optString("kind"), j.optString("name"), j.optString("thumb"), j.optString("url"),
        )
    }
}

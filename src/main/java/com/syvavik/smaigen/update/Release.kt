/*
 * Builds a Release from the update server's JSON, returning null unless the available flag is
 * true.
 */
package com.syvavik.smaigen.update

import com.syvavik.smaigen.data.str
import org.json.JSONObject

/** A release described by the update server. */
data class Release(
    val versionName: String,
    val versionCode: Int,
    val bytes: Long,
    val sha256: String,
    val signer: String?,
    val notes: String,
    val url: String,
    val update: Boolean,
) {
    companion object {
        /** Null when the server advertises no release. */
        fun from(j: JSONObject): Release? {
            // optBoolean gives false when the field is missing, so an absent flag also yields
            // null.
            if (!j.optBoolean("available")) return null
            return Release(
                versionName = j.optString("version_name"),
                versionCode = j.optInt("version_code"),
                bytes = j.optLong("bytes"),
                sha256 = j.optString("sha256").lowercase(),
                signer = j.str("signer_sha256")?.lowercase(),
                notes = j.optString("notes"),
                url = j.optString("url"),
                update = j.optBoolean("update"),
            )
        }
    }
}

/*
 * Holds the signed-in user's identity, role and permission set; from builds it from JSON and
 * returns null for null input, and can tests exact membership of a permission string.
 */
package com.syvavik.smaigen.data

import org.json.JSONObject

/** Signed-in user. */
data class User(
    val id: Int,
    val username: String,
    val name: String,
    val role: String,
    val perms: Set<String>,
    val mustChangePassword: Boolean,
) {
    fun can(p: String) = perms.contains(p)

    companion object {
        fun from(j: JSONObject?): User? {
            // Absent keys give id 0, empty strings and false, a missing perms array gives an empty
            // set, and an empty name falls back to username.
            if (j == null) return null
            return User(
                id = j.optInt("id"),
                username = j.optString("username"),
                name = j.optString("name").ifEmpty { j.optString("username") },
                role = j.optString("role"),
                perms = j.optJSONArray("perms")?.strings()?.toSet() ?: emptySet(),
                mustChangePassword = j.optBoolean("must_change_password"),
            )
        }
    }
}

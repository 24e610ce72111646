/*
 * Turns a job JSON object into an immutable Job, filling missing fields with defaults and keeping
 * only outputs whose url starts with /media/.
 */
package com.syvavik.smaigen.data

import org.json.JSONObject

// ---------------- models ----------------

data class Job(
    val id: String, val model: String, val modelName: String, val type: String,
    val status: String, val prompt: String, val created: Long, val progress: Double,
    val statusText: String?, val error: String?, val outputs: List<Output>, val queuePosition: Int,
) {
    /**
     * A job is active only while status is exactly "queued" or "running"; any other string,
     * including empty, is inactive.
     */
    val active get() = status == "queued" || status == "running"
    companion object {
        /**
         * A missing model_name falls back to model, a missing or NaN progress becomes 0.0, and
         * missing params give an empty prompt.
         */
        fun from(j: JSONObject) = Job(
            j.optString("id"), j.optString("model"),
            j.optString("model_name").ifEmpty { j.optString("model") },
            j.optString("type"), j.optString("status"),
            j.optJSONObject("params")?.optString("prompt") ?: "",
            j.optLong("created"), j.optDouble("progress", 0.0).let { if (it.isNaN()) 0.0 else it },
            j.str("status_text"), j.str("error"),
            // only outputs served from the media path are kept
            j.optJSONArray("outputs")?.objects()
                ?.filter { it.str("url")?.startsWith("/media/") == true }
                ?.map { Output(it.optString("type"), it.optString("url"), it.optInt("width"), it.optInt("height")) }
                ?: emptyList(),
            j.optInt("queue_position"),
        )
    }
}

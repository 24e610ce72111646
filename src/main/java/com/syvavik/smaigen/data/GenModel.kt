/*
 * Turns a catalog JSON of providers, each holding models, into one flat list of GenModel records
 * that carry their provider's id and name. catalog walks providers, then their models, combining
 * availability and reason from both levels, and makes lets callers filter the list by output type.
 * A missing providers, models or options array gives an empty list rather than an error.
 */
package com.syvavik.smaigen.data

import org.json.JSONObject

data class GenModel(
    val id: String,
    val name: String,
    val type: String,
    val provider: String,
    val providerName: String,
    val badge: String,
    val desc: String,
    val available: Boolean,
    val reason: String?,
    val refsMax: Int,
    val negative: Boolean,
    val promptOptional: Boolean,
    val options: List<ModelOption>,
) {
    /** Matches the model's type; a "workflow" also counts as "video". */
    fun makes(t: String): Boolean = type == t || (t == "video" && type == "workflow")

    companion object {
        fun catalog(j: JSONObject): List<GenModel> = j.optJSONArray("providers")?.objects()
            ?.flatMap { p ->
                p.optJSONArray("models")?.objects()?.map { m ->
                    val caps = m.optJSONObject("caps") ?: JSONObject()
                    // A model is available only if its own flag is true and its provider's is not
                    // false; a provider without the key counts as true. refsMax takes
                    // caps.refs.max first, then refs.max, else 0.
                    GenModel(
                        id = m.optString("id"),
                        name = m.optString("name"),
                        type = m.optString("type"),
                        provider = p.optString("id"),
                        providerName = p.optString("name"),
                        badge = m.optString("badge"),
                        desc = m.optString("desc"),
                        available = m.optBoolean("available") && p.optBoolean("available", true),
                        reason = m.str("reason") ?: p.str("reason"),
                        refsMax = caps.optJSONObject("refs")?.optInt("max") ?: m.optJSONObject("refs")?.optInt("max") ?: 0,
                        negative = caps.str("negative_prompt") != null && caps.optString("negative_prompt") != "none",
                        promptOptional = m.optBoolean("promptOptional"),
                        options = m.optJSONArray("options")?.objects()
                            ?.filter { it.has("choices") }
                            ?.map { o ->
                                val ch = o.optJSONArray("choices")?.strings() ?: emptyList()
                                // Options without a choices key are dropped by the filter above;
                                // with no default, the first choice is used, or an empty string
                                // when choices is empty.
                                ModelOption(o.optString("key"), o.optString("label"), ch, o.str("default") ?: ch.firstOrNull().orEmpty())
                            } ?: emptyList(),
                    )
                } ?: emptyList()
            } ?: emptyList()
    }
}

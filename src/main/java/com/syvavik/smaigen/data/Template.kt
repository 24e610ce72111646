/*
 * Holds one prompt template read from JSON and renders its prompt from user-supplied field values.
 * The companion's from reads every key through org.json's opt accessors, so absent keys give empty
 * strings, zero or the stated defaults instead of throwing. It builds each Field with a default
 * taken from the JSON, else the first choice, else an empty string. render walks the fields in
 * list order and substitutes each {{key}} placeholder.
 */
package com.syvavik.smaigen.data

import org.json.JSONObject

/** One declarative template, parsed from its JSON description. */
data class Template(
    val slug: String,
    val name: String,
    val category: String,
    val subcategory: String,
    val type: String,
    val description: String,
    val prompt: String,
    val negativePrompt: String,
    val fields: List<Field>,
    val models: List<String>,
    val refsMin: Int,
    val refsMax: Int,
    val refsHint: String,
    val examples: List<String>, // example image urls
    val enabled: Boolean,
) {
    companion object {
        fun from(j: JSONObject): Template {
            // A missing refs object becomes an empty one, so refsMin and refsMax read as 0 and
            // refsHint as an empty string.
            val refs = j.optJSONObject("refs") ?: JSONObject()
            return Template(
                slug = j.optString("slug"),
                name = j.optString("name"),
                category = j.optString("category"),
                subcategory = j.optString("subcategory"),
                type = j.optString("type"),
                description = j.optString("description"),
                prompt = j.optString("prompt"),
                negativePrompt = j.optString("negative_prompt"),
                fields = j.optJSONArray("fields")?.objects()?.map { o ->
                    val choices = o.optJSONArray("choices")?.strings() ?: emptyList()
                    Field(
                        key = o.optString("key"),
                        label = o.optString("label").ifEmpty { o.optString("key") },
                        type = o.optString("type", "text"),
                        choices = choices,
                        default = o.str("default") ?: choices.firstOrNull() ?: "",
                    )
                } ?: emptyList(),
                models = j.optJSONArray("models")?.strings() ?: emptyList(),
                refsMin = refs.optInt("min"),
                refsMax = refs.optInt("max"),
                refsHint = refs.optString("hint"),
                examples = j.optJSONArray("examples")?.objects()?.mapNotNull { it.str("url") } ?: emptyList(),
                enabled = j.optBoolean("enabled", true),
            )
        }
    }

    /** Render the prompt by substituting {{key}} with field values; missing,
     *  blank or (for selects) unknown values fall back to the field default. */
    fun render(values: Map<String, String>): String {
        var out = prompt
        for (f in fields) {
            // A value is dropped when it is blank or, for a select, not among the choices; e.g.
            // choices ["red","blue"] with value "green" renders the field's default instead.
            val v = values[f.key]?.takeIf { !(f.type == "select" && it !in f.choices) }?.takeIf { it.isNotBlank() }
            // Every occurrence is replaced, in field order, so a substituted value that itself
            // contains a later field's {{key}} is replaced too; placeholders with no matching
            // field stay in the text as written.
            out = out.replace("{{" + f.key + "}}", v ?: f.default)
        }
        return out
    }
}

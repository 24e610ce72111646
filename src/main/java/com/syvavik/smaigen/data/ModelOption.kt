/*
 * Plain value type that pairs a key and label with a list of choices and a default.
 */
package com.syvavik.smaigen.data

data class ModelOption(val key: String, val label: String, val choices: List<String>, val default: String)

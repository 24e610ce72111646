package com.syvavik.smaigen.data

/** A typed form field. */
data class Field(
    val key: String,
    val label: String,
    val type: String,
    val choices: List<String>,
    val default: String,
)

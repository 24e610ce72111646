package com.syvavik.smaigen.data

/** Campo de formulario tipado. */
data class Field(
    val key: String,
    val label: String,
    val type: String,
    val choices: List<String>,
    val default: String,
)

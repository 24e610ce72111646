package com.syvavik.smaigen.ui

/** A staged reference item. */
data class Ref(val url: String, val preview: Any, val name: String = "")

/*
 * Value type for one job output, built by Job.from from JSON fields.
 */
package com.syvavik.smaigen.data

data class Output(val type: String, val url: String, val width: Int, val height: Int)

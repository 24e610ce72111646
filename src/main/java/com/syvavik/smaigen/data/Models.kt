/*
 * Formats a byte count with 1024-based units; for example, 1536 gives "1 KB" because KB uses
 * integer division.
 */
package com.syvavik.smaigen.data

/**
 * Human-readable byte count (e.g. "2.3 GB").
 */
fun humanBytes(n: Long): String = when {
    n >= 1L shl 30 -> "%.1f GB".format(n / 1_073_741_824.0)
    n >= 1L shl 20 -> "%.1f MB".format(n / 1_048_576.0)
    n >= 1L shl 10 -> "${n / 1024} KB"
    else -> "$n B"
}

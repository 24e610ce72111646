/*
 * Adapts a per-job content-type function to the index-based form by first looking up items[i].
 */
package com.syvavik.smaigen.ui.screens

import com.syvavik.smaigen.data.Job

internal class HistoryItemContentTypeAt(
    private val contentType: (Job) -> Any?,
    private val items: List<Job>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}

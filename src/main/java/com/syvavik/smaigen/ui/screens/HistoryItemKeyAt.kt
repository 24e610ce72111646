/*
 * Turns a per-job key function into an index-based one by applying it to items[i].
 */
package com.syvavik.smaigen.ui.screens

import com.syvavik.smaigen.data.Job

internal class HistoryItemKeyAt(
    private val key: (Job) -> Any?,
    private val items: List<Job>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}

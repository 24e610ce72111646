/*
 * Lists media albums through MediaScanner, and turns any thrown exception into a null result.
 */
package com.syvavik.smaigen.ui.screens

import android.content.Context
import com.syvavik.smaigen.backup.Album
import com.syvavik.smaigen.backup.MediaScanner

internal suspend fun scanAlbums(context: Context): List<Album>? = runCatching {
    MediaScanner.albums(context)
}.getOrNull()

/*
 * Reads image rows and then video rows from the MediaStore into LocalMedia records, appending both
 * kinds to one shared list. all() drives the queries, inScope narrows the result to a backup scope
 * and sorts it newest-taken first, and albums groups it by folder. Every call queries the content
 * resolver again, and nothing is cached between calls. A failed query gives partial or empty
 * results rather than an error.
 */
package com.syvavik.smaigen.backup

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import com.syvavik.smaigen.data.BackupScope

/** Reads photos + videos from the MediaStore. */
object MediaScanner {

    /**
     * Column indices are looked up by name below, so the order of this array does not matter.
     */
    private val COLS = arrayOf(
        MediaStore.MediaColumns._ID,
        MediaStore.MediaColumns.DISPLAY_NAME,
        MediaStore.MediaColumns.MIME_TYPE,
        MediaStore.MediaColumns.SIZE,
        MediaStore.MediaColumns.DATE_MODIFIED,
        MediaStore.MediaColumns.DATE_TAKEN,
        MediaStore.MediaColumns.BUCKET_DISPLAY_NAME,
    )

    // Query failures are swallowed; whatever was read before the failure stays in [out].
    private fun query(ctx: Context, video: Boolean, out: MutableList<LocalMedia>) {
        // Each row's id is appended to this same collection URI, so an item's uri points into the
        // table it came from.
        val collection = if (video) MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        runCatching {
            // Zero-size rows are excluded. If the query returns null, nothing is added. Rows
            // arrive newest-modified first, but inScope sorts them again by taken.
            ctx.contentResolver.query(collection, COLS, "${MediaStore.MediaColumns.SIZE} > 0", null,
                "${MediaStore.MediaColumns.DATE_MODIFIED} DESC")?.use { c ->
                val iId = c.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)
                val iName = c.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)
                val iMime = c.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE)
                val iSize = c.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE)
                val iMod = c.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_MODIFIED)
                val iTaken = c.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_TAKEN)
                val iBucket = c.getColumnIndexOrThrow(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME)
                while (c.moveToNext()) {
                    val id = c.getLong(iId)
                    // When DATE_TAKEN is 0 or less, taken falls back to DATE_MODIFIED converted
                    // from seconds to milliseconds, for example 1234 s becomes 1,234,000 ms.
                    out += LocalMedia(
                        id = id,
                        uri = ContentUris.withAppendedId(collection, id),
                        name = c.getString(iName) ?: "file",
                        mime = c.getString(iMime) ?: "",
                        size = c.getLong(iSize),
                        modified = c.getLong(iMod),
                        taken = c.getLong(iTaken).takeIf { it > 0 } ?: c.getLong(iMod) * 1000,
                        album = c.getString(iBucket) ?: "",
                        video = video,
                    )
                }
            }
        }
    }

    /**
     * Images always come before videos in the list. With videos = false, the video collection is
     * never queried.
     */
    fun all(ctx: Context, videos: Boolean = true): List<LocalMedia> {
        val out = mutableListOf<LocalMedia>()
        query(ctx, false, out)
        if (videos) query(ctx, true, out)
        return out
    }

    /** Media for a backup scope: everything, or only the chosen folders. */
    fun inScope(ctx: Context, s: BackupScope): List<LocalMedia> {
        // Any mode other than "all" or "albums" yields an empty list. Matching is by bucket
        // display name, so different folders that share a name all match.
        val all = when (s.mode) {
            "all" -> all(ctx, s.videos)
            "albums" -> all(ctx, s.videos).filter { it.album in s.albums }
            else -> emptyList()
        }
        // The sort is stable, so items with equal taken keep their query order.
        return all.sortedByDescending { it.taken }
    }

    /**
     * Includes videos. Items with no bucket name group under "". Albums named "Camera" in any
     * letter case sort first, then by count descending. The cover is the URI of the newest-taken
     * item in the group.
     */
    fun albums(ctx: Context): List<Album> =
        all(ctx).groupBy { it.album }
            .map { (name, items) -> Album(name, items.size, items.maxByOrNull { it.taken }?.uri) }
            .sortedWith(compareByDescending<Album> { it.name.equals("Camera", true) }
                .thenByDescending { it.count })
}

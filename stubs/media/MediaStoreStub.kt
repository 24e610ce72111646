/*
 * STAND-IN for the phone's media store (the ContentProvider behind authority "media"), which
 * Robolectric lacks. It serves the image and video collections from the files in a folder
 * (<folder>/<album>/<file>, the album being the folder's name), answers MediaScanner's queries
 * (its columns, "size > 0", "date_modified DESC"), opens the files, and takes saveToPhone's
 * insert / openOutputStream / update / delete. Pending rows (IS_PENDING = 1) stay hidden.
 */
package stubs.media

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore.MediaColumns
import java.io.File

class MediaStoreStub(private val folder: File) : ContentProvider() {
    private val ids = LinkedHashMap<File, Long>()
    private val pending = HashSet<File>()

    override fun onCreate() = true

    private fun video(f: File) = f.extension.lowercase() in setOf("mp4", "mov", "webm", "3gp")

    /** Every file gets an id the first time it is seen, and keeps it. */
    private fun files(): List<File> {
        folder.walk().filter { it.isFile }.sortedBy { it.path }.forEach { ids.getOrPut(it) { ids.size + 1L } }
        return ids.keys.filter { it.isFile }
    }

    private fun file(uri: Uri): File =
        ids.entries.firstOrNull { it.value == ContentUris.parseId(uri) }?.key ?: throw IllegalArgumentException("No media at $uri")

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
        val wantVideo = uri.pathSegments.getOrNull(1) == "video"
        val single = uri.lastPathSegment?.toLongOrNull()
        var rows = files().filter { it !in pending && video(it) == wantVideo && (single == null || ids[it] == single) }
        // The one filter and the one order that MediaScanner asks for.
        if (selection == "${MediaColumns.SIZE} > 0") rows = rows.filter { it.length() > 0 }
        if (sort == "${MediaColumns.DATE_MODIFIED} DESC") rows = rows.sortedByDescending { it.lastModified() }
        val cols = projection ?: arrayOf(MediaColumns._ID, MediaColumns.DISPLAY_NAME)
        val c = MatrixCursor(cols)
        for (f in rows) c.addRow(cols.map { col ->
            when (col) {
                MediaColumns._ID -> ids[f]
                MediaColumns.DISPLAY_NAME -> f.name
                MediaColumns.MIME_TYPE -> mime(f)
                MediaColumns.SIZE -> f.length()
                MediaColumns.DATE_MODIFIED -> f.lastModified() / 1000
                MediaColumns.DATE_TAKEN -> f.lastModified()
                MediaColumns.BUCKET_DISPLAY_NAME -> f.parentFile?.takeIf { it != folder }?.name
                else -> null
            }
        }.toTypedArray())
        return c
    }

    private fun mime(f: File) = when (f.extension.lowercase()) {
        "jpg", "jpeg" -> "image/jpeg"
        "png" -> "image/png"
        "webp" -> "image/webp"
        "mp4" -> "video/mp4"
        "webm" -> "video/webm"
        "mov" -> "video/quicktime"
        else -> "application/octet-stream"
    }

    override fun getType(uri: Uri): String? = runCatching { mime(file(uri)) }.getOrNull()

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val v = values ?: ContentValues()
        val dir = File(folder, v.getAsString(MediaColumns.RELATIVE_PATH) ?: "Pictures")
        dir.mkdirs()
        val f = File(dir, v.getAsString(MediaColumns.DISPLAY_NAME) ?: "file")
        f.createNewFile()
        files()
        if (v.getAsInteger(MediaColumns.IS_PENDING) == 1) pending += f
        return ContentUris.withAppendedId(uri, ids.getValue(f))
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int {
        val f = file(uri)
        if (values?.getAsInteger(MediaColumns.IS_PENDING) == 0) pending -= f
        return 1
    }

    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int {
        val f = file(uri)
        pending -= f
        return if (f.delete()) 1 else 0
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))
}

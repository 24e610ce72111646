package com.syvavik.smaigen.backup

import android.net.Uri

data class LocalMedia(
    val id: Long,
    val uri: Uri,
    val name: String,
    val mime: String,
    val size: Long,      // bytes
    val modified: Long,  // DATE_MODIFIED epoch seconds
    val taken: Long,     // DATE_TAKEN epoch millis (fallback modified*1000)
    val album: String,
    val video: Boolean,
) {
    /**
     * Prefix keeps a photo and a video with equal ids apart: id 42 gives "p42" or "v42".
     */
    val key get() = (if (video) "v" else "p") + id
}

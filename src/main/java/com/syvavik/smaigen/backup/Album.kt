/*
 * One media folder: its name, item count and cover URI.
 */
package com.syvavik.smaigen.backup

import android.net.Uri

data class Album(val name: String, val count: Int, val cover: Uri?)

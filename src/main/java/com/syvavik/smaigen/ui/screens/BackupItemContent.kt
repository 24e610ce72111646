/*
 * Draws one backup entry as a square, round-cornered grid cell that shows its thumbnail. Entries
 * whose kind is "video" also get a small play icon in the bottom-left corner. Tapping the cell
 * passes the entry to onOpen. Because invoke takes a grid item scope and an index into items, an
 * instance can serve as the item content of a lazy grid built over that same list.
 */
package com.syvavik.smaigen.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PlayCircle
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.syvavik.smaigen.data.BackupItem
import com.syvavik.smaigen.ui.Thumb

internal class BackupItemContent(
    private val items: List<BackupItem>,
    private val onOpen: (BackupItem) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, i: Int) {
        // The index must lie within items, because an out-of-range index throws here.
        val item = items[i]
        Box(
            modifier =
                Modifier
                    .aspectRatio(1f)
                    .clip(RoundedCornerShape(6.dp))
                    .clickable { onOpen(item) },
            contentAlignment = Alignment.TopStart,
        ) {
            // matchParentSize makes the thumbnail fill the square set by aspectRatio(1f) without
            // changing the Box's own measured size.
            Thumb(item.thumb, Modifier.matchParentSize())
            if (item.kind == "video") {
                Icon(
                    Icons.Outlined.PlayCircle,
                    null,
                    Modifier
                        .align(Alignment.BottomStart)
                        .padding(4.dp)
                        .size(20.dp),
                )
            }
        }
    }
}

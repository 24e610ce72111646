/*
 * Draws one thumbnail from a list of image strings as a lazy list item. It is 260 dp tall, 208 dp
 * wide from the 0.8 aspect ratio, and clipped to 16 dp rounded corners.
 */
package com.syvavik.smaigen.ui.screens

import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.syvavik.smaigen.ui.Thumb

@Composable
fun LazyItemScope.TemplateThumb(items: List<String>, index: Int) {
    Thumb(
        items[index],
        Modifier.height(260.dp).aspectRatio(0.8f).clip(RoundedCornerShape(16.dp)),
    )
}

/*
 * Renders a grid item header showing a category name, a middle dot and the number of templates in
 * that category.
 */
package com.syvavik.smaigen.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.syvavik.smaigen.data.Template

@Composable
fun LazyGridItemScope.TemplateCountLabel(category: String, ts: List<Template>) {
    // For example, a category Portraits with 4 templates reads "Portraits  ·  4".
    Text(
        category + "  \u00b7  " + ts.size,
        Modifier.padding(top = 6.dp),
        fontWeight = FontWeight.SemiBold,
    )
}

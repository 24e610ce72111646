/*
 * Holds one tab's route, label, vector icon and nullable perm value.
 */
package com.syvavik.smaigen.ui

import androidx.compose.ui.graphics.vector.ImageVector

internal data class Tab(val route: Route, val label: String, val icon: ImageVector, val perm: String?)

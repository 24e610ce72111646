/*
 * Navigation destinations: objects name fixed screens, five of them serving as tabs in Root, while
 * data classes carry the item or id that a detail screen opens.
 */
package com.syvavik.smaigen.ui

import com.syvavik.smaigen.data.BackupItem
import com.syvavik.smaigen.data.Template

sealed interface Route {
    data object Templates : Route
    data object Create : Route
    data object Account : Route
    data object Backup : Route
    data class BackupOpen(val item: BackupItem) : Route
    data object Updates : Route
    data object DeviceInfo : Route
    data object Permissions : Route
    data object History : Route
    data class JobOpen(val id: String) : Route
    data class TemplateOpen(val t: Template) : Route
}

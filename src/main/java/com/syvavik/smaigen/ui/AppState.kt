/*
 * Holds the observable navigation and session state shared by the signed-in UI: the user, the
 * model catalog, the selected tab, a route stack over that tab, and the staged references and
 * prompt. Compose recomposes readers when these change.
 */
package com.syvavik.smaigen.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.syvavik.smaigen.data.Api
import com.syvavik.smaigen.data.GenModel
import com.syvavik.smaigen.data.User

class AppState {
    var user by mutableStateOf(User.from(Api.prefs.user))
    var models by mutableStateOf<List<GenModel>>(emptyList())
    var tab by mutableStateOf<Route>(Route.Templates)
    val stack: SnapshotStateList<Route> = mutableStateListOf<Route>()
    val pendingRefs: SnapshotStateList<Ref> = mutableStateListOf<Ref>()
    var pendingPrompt by mutableStateOf<String?>(null)

    /**
     * A non-empty stack wins; otherwise the selected tab is the current route.
     */
    val current: Route get() = stack.lastOrNull() ?: tab

    fun push(r: Route) { stack.add(r) }
    fun pop(): Boolean = if (stack.isNotEmpty()) { stack.removeAt(stack.lastIndex); true } else false
    fun go(t: Route) { stack.clear(); tab = t }

    suspend fun loadCatalog() {
        runCatching { GenModel.catalog(Api.getObj("/api/catalog")) }.onSuccess { models = it }
    }
    /**
     * On failure both fetches keep their previous values; on success the user is also saved to
     * prefs.
     */
    suspend fun refreshMe() {
        runCatching { Api.getObj("/api/me") }.onSuccess { Api.prefs.user = it; user = User.from(it) }
    }
}

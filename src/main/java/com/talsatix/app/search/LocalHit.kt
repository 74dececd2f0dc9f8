package com.talsatix.app.search

import com.talsatix.shared.nav.Screen
import com.talsatix.shared.player.PlayableItem

/** One local search result, with the screen it opens and, optionally, where and what to play. */
class LocalHit(
    val key: String,
    val title: String,
    val subtitle: String?,
    val snippet: String,
    val screen: Screen,
    val startMs: Long? = null,
    val item: PlayableItem? = null,
)

package com.talsatix.app.library

import com.talsatix.shared.library.LatestEpisode
import com.talsatix.shared.show.EpisodeState

/**
 * UI state for the latest-episodes list.
 */
data class LatestUi(
    val loaded: Boolean = false,
    val read: Boolean = false,
    val all: List<LatestEpisode> = emptyList(),
    val played: Set<String> = emptySet(),
    val states: Map<String, EpisodeState> = emptyMap(),
    val pins: List<String> = emptyList(),
    val followed: Set<String> = emptySet(),
    val outage: Boolean = false,
)

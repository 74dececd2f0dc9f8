package com.talsatix.app.show

/**
 * Where the listener has been in the episode's timeline, as derived by [episodePageState].
 */
enum class EpisodePageState { UNPLAYED, IN_PROGRESS, PLAYED }

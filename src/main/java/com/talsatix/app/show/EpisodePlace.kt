package com.talsatix.app.show

/**
 * Where the episode is in the timeline, in milliseconds. The duration is null when it is not known.
 */
data class EpisodePlace(val positionMs: Long, val durationMs: Long?, val completed: Boolean)

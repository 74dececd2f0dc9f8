/*
 * What the player shows about the item it has loaded: the now-playing snapshot, the stream title a
 * live item announces, the Go-to targets of the item and the listening clock.
 */
package com.talsatix.shared.player

import com.talsatix.shared.nav.Screen

/**
 * The now-playing snapshot. [mediaId] is the loaded item's media id; [durationMs] is null for a
 * live stream or an unknown length. [songArtwork] is the cover of the song a live stream plays and
 * [streamTitle] the title the stream itself announces. [ended] is set once the item has played to
 * its end. [restored] marks a session brought back
 * from the last run, paused at [restoredPositionMs]. [index] and [count] place the item in the
 * queue.
 */
data class NowState(
    val mediaId: String,
    val kind: PlayableKind,
    val title: String,
    val subtitle: String? = null,
    val artwork: String? = null,
    val songArtwork: String? = null,
    val streamTitle: String? = null,
    val playing: Boolean = false,
    val buffering: Boolean = false,
    val error: Boolean = false,
    val ended: Boolean = false,
    val durationMs: Long? = null,
    val speed: Float = 1f,
    val speedAllowed: Boolean = !kind.isLive,
    val restored: Boolean = false,
    val restoredPositionMs: Long = 0L,
    val index: Int = 0,
    val count: Int = 1,
)

/**
 * The song title a live [item]'s stream announces, trimmed; null when [now] is not that live
 * item, announces nothing, or announces only the station's own name.
 */
fun localStreamTitle(now: NowState?, item: PlayableItem?): String? {
    if (now == null || item == null || !now.kind.isLive || now.mediaId != item.id) return null
    val title = now.streamTitle?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    return title.takeUnless { it.equals(item.title.trim(), ignoreCase = true) }
}

/** What a Go-to row leads to. */
enum class GoToKind { SHOW, EPISODE, STATION, BOOK, ARTIST }

/** One Go-to target: its [kind] and the [screen] it opens. */
data class GoToTarget(val kind: GoToKind, val screen: Screen)

/** The time spent listening to the current live session. */
fun interface ListenClock {
    /** Milliseconds listened so far, read against the monotonic clock at [monotonicNowMs]. */
    fun elapsedMs(monotonicNowMs: Long): Long
}

/*
 * The seam the UI drives playback through: the PlaybackPort interface and the small types its
 * members take (skip direction, seek cause, queue placement and move cause, enqueue outcome) and
 * the auto Up Next actions it exposes.
 */
package com.talsatix.shared.player

import com.talsatix.shared.store.PositionKey

/** Which way a skip goes; its length comes from the [SkipLengths] in force. */
enum class SkipDir { BACK, FORWARD }

/** What caused a seek. */
enum class SeekBy { TRANSCRIPT, CHAPTER, SLIDER, NOTES, BOOKMARK, BACK_PILL }

/** Where an enqueued item goes: right after the current item, or at the end of the queue. */
enum class QueueWhere { NEXT, END }

/** What moved a queue row: a Play next, an Up or Down step, or a drag. */
enum class QueueAction { PLAY_NEXT, UP, DOWN, DRAG }

/**
 * How an enqueue ended: OK (added), CURRENT (the item is the one playing), FULL (the queue is at
 * its cap), REFUSED (the item can't be queued), NO_PLAYER (no player to take it), FAILED.
 */
enum class EnqueueResult { OK, CURRENT, FULL, REFUSED, NO_PLAYER, FAILED }

/** The auto Up Next tail's switch and per-row actions. */
interface AutoUpNextActions {
    /** Whether the tail is built at all. */
    var on: Boolean

    /** The item behind an auto row's [mediaId]; null when it is not in the tail. */
    fun item(mediaId: String): PlayableItem?

    /** "Not now": leave the item out of the tail. */
    fun notNow(mediaId: String)

    /** Mark the item played, which takes it out of the tail. */
    fun markPlayed(mediaId: String)
}

/**
 * The player as the UI sees it. State members are read in composition, so an implementation keeps
 * them in Compose-observable state.
 */
interface PlaybackPort {
    /** The now-playing snapshot; null when nothing is loaded. */
    val now: NowState?

    /** The media id of the loaded item; null when nothing is loaded. */
    val playingId: String?

    /** The item before the current one in the queue; null at the start. */
    val previousItem: PlayableItem?

    /** The listening time of the current session. */
    val listenClock: ListenClock

    /** The queue rows in order, the current one at [queueCurrent]. */
    val queue: List<QueueRow>

    /** The index of the current row in [queue]; -1 when none. */
    val queueCurrent: Int

    /** How many rows [queue] holds. */
    val queueCount: Int

    /** The auto Up Next actions; null when the tail is not available. */
    val autoUpNext: AutoUpNextActions?

    /** The slug of the book the queue's "Playing from" context belongs to; null when none. */
    val contextBookSlug: String?

    /** Told the loaded item and whether it plays when ready, on every change; null to stop. */
    var onPlayer: ((item: PlayableItem?, playWhenReady: Boolean) -> Unit)?

    /** The loaded item; null when nothing is loaded. */
    fun nowItem(): PlayableItem?

    /** The playhead in the loaded item. */
    fun positionMs(): Long

    /** Where the Go-to rows of the loaded item lead. */
    fun goTo(): List<GoToTarget>

    /** Play when paused, pause when playing. */
    fun toggle()

    /** Stop and unload. */
    fun stop()

    /** Skip back or forward by the current skip lengths. */
    fun skip(dir: SkipDir)

    /** Set the playback speed. */
    fun setSpeed(speed: Float)

    /** Seek to [ms] in the loaded item, for the cause [by]. */
    fun seekTo(ms: Long, by: SeekBy)

    /**
     * Seek to [ms] (in chapter [chapterId] of a book) when the loaded item is the one [key] names;
     * false when it is not, so nothing moved.
     */
    fun seekToPlace(key: PositionKey, chapterId: String?, ms: Long): Boolean

    /** Replace the queue with [items] and play from [startIndex]. */
    fun play(items: List<PlayableItem>, startIndex: Int)

    /** Play [item] now, keeping the rest of the queue. */
    fun playNow(item: PlayableItem)

    /** Pre-buffer [item] so that playing it starts at once; false when it can't be warmed. */
    fun warm(item: PlayableItem): Boolean

    /** Drop whatever [warm] buffered. */
    fun releaseWarm()

    /** The media ids of the auto Up Next tail. */
    fun tailIds(): Set<String>

    /** The media ids of the "Playing from" context rows. */
    fun contextIds(): Set<String>

    /** Drop the "Playing from" context rows after the current item. */
    fun dropContext()

    /** Remove every row after the current one. */
    fun clearUpNext()

    /** Play the row at [index]. */
    fun playAt(index: Int)

    /** Move the row at [from] to [to], for the cause [action]. */
    fun move(from: Int, to: Int, action: QueueAction)

    /** Remove the row at [index]. */
    fun removeAt(index: Int)

    /** Add [item] to the queue at [where]; [done] gets the outcome. */
    fun enqueue(item: PlayableItem, where: QueueWhere, done: (EnqueueResult) -> Unit)

    /** The signed-in account changed: reload what belongs to the account. */
    fun accountChanged()

    /** Hide the "continue" pill of a restored session. */
    fun hideContinuePill()
}

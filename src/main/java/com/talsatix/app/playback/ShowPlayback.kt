package com.talsatix.app.playback

import com.talsatix.app.show.ShowPrefsStore
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.PlayableKind
import com.talsatix.shared.player.SoundPrefs
import com.talsatix.shared.player.formatSpeed
import com.talsatix.shared.show.ShowPrefs
import com.talsatix.shared.show.endAtMs
import com.talsatix.shared.show.introStartMs
import com.talsatix.shared.show.showSoundOf
import com.talsatix.shared.store.RecordKind

/**
 * Applies the opened show's saved preferences to playback: the end-skip timer, the intro-skip
 * start ([introStart]), the playback speed, sound settings, and the trim/boost log line.
 *
 * Owns the end-skip timer, the "now" prefs, and the item they were read for. It touches the
 * engine only through the functions passed in at construction.
 */
class ShowPlayback(
    private val prefs: ShowPrefsStore,
    private val current: () -> PlayableItem?,
    private val durationMs: () -> Long?,
    private val playing: () -> Boolean,
    private val positionMs: () -> Long,
    private val speed: () -> Float,
    /** Apply a show Playback Speed — null clears the override. */
    private val setShowSpeed: (Float?) -> Unit,
    /** Cut the stream to a point (the end-skip's seek to the end). */
    private val seekToEnd: (Long) -> Unit,
    /** Schedule work after a delay; returns a cancel. */
    private val after: (Long, () -> Unit) -> () -> Unit,
    private val log: (String) -> Unit,
) {
    /** Apply sound settings — null clears the per-show override. */
    var sound: ((SoundPrefs?) -> Unit)? = null

    /** The prefs the player currently reflects. */
    private var nowPrefs: ShowPrefs? = null
    /** The item the now prefs were read for. */
    private var nowId: String? = null
    /** Cancel for the armed end-skip timer. */
    private var cancelEnd: (() -> Unit)? = null

    /**
     * Start position for [item] after the show's intro skip. No show or no [start] passes
     * [start] through.
     */
    fun introStart(item: PlayableItem, start: Long?, storedDurationMs: Long?): Long? {
        val show = showOf(item) ?: return start
        // A null start is returned as null without reading the show's prefs.
        start ?: return start
        // The item's own duration wins, and the stored duration is only the fallback.
        val skipped = introStartMs(prefs.readNow(show), start, item.durationMs ?: storedDurationMs)
        if (skipped != start) log("show intro skipped toMs=$skipped")
        return skipped
    }

    /**
     * A new item opened: clear the timer and the now prefs, then load its stored show prefs
     * async and apply them if the item is still current. Non-show items clear the speed and sound
     * overrides.
     */
    fun itemChanged(item: PlayableItem) {
        // Clearing the now prefs before the async load means refresh and changed do nothing for
        // this item until its own prefs arrive.
        cancel()
        nowPrefs = null
        nowId = null
        val show = showOf(item)
        if (show == null) {
            setShowSpeed(null)
            sound?.invoke(null)
            return
        }
        // The load can finish after another item opened, so its result is dropped unless this item
        // is still current.
        prefs.load(show) { loaded ->
            if (current()?.id == item.id) apply(item.id, loaded)
        }
    }

    /** The live show's prefs changed: apply the new values to the loaded current item and
     *  rearm the end skip. */
    fun changed(podcastId: String, now: ShowPrefs) {
        val item = current() ?: return
        // Until the load has applied prefs for this item, the pending load will deliver them, so
        // live changes are skipped here.
        if (showOf(item) != podcastId || nowId != item.id) return
        apply(item.id, now)
    }

    /** Rearm the end skip for the current position and speed. */
    fun refresh() {
        // Every rearm cancels first, so at most one end-skip timer is armed at a time.
        cancel()
        val item = current() ?: return
        val prefsNow = nowPrefs ?: return
        if (nowId != item.id || !playing()) return
        val duration = durationMs() ?: return
        val endAt = endAtMs(prefsNow, duration) ?: return
        val position = positionMs()
        if (position >= endAt) return // Already at/past the skip point: let playback finish.
        // The floor keeps a zero or tiny speed from making the delay huge or dividing by zero.
        val speedNow = speed().coerceAtLeast(0.25f)
        // The delay is in wall-clock time: 30000 ms left at 1.5x gives 20000 ms, never below
        // MIN_DELAY_MS.
        val delay = ((endAt - position) / speedNow).toLong().coerceAtLeast(MIN_DELAY_MS)
        // The id is captured so fire can tell whether the item changed meanwhile.
        val itemId = item.id
        cancelEnd = after(delay) { fire(itemId, endAt, duration) }
    }

    /** Drop the pending end-skip timer. */
    fun close() {
        cancel()
    }

    private fun apply(itemId: String, prefsNow: ShowPrefs) {
        fun word(v: Boolean?): String = when (v) {
            null -> "-"
            true -> "on"
            false -> "off"
        }

        nowPrefs = prefsNow
        nowId = itemId
        setShowSpeed(prefsNow.speed)
        sound?.invoke(showSoundOf(prefsNow))
        log(
            "show prefs intro=${prefsNow.skipIntroS} end=${prefsNow.skipEndS} " +
                "speed=${prefsNow.speed?.let { formatSpeed(it) } ?: "-"} trim=${word(prefsNow.trimSilence)} " +
                "boost=${word(prefsNow.voiceBoost)}",
        )
        refresh()
    }

    private fun fire(itemId: String, endAt: Long, duration: Long) {
        // The timer has already run, so there is nothing left to cancel.
        cancelEnd = null
        // Stale fire: the item changed or playback stopped.
        if (current()?.id != itemId || nowId != itemId || !playing()) return
        val position = positionMs()
        // With endAt 60000, a position of 58500 rearms and 59200 cuts.
        if (position < endAt - SLACK_MS) {
            // The timer ran ahead of the engine: rearm from the fresh position instead of cutting.
            refresh()
            return
        }
        log("show end reached atMs=$endAt")
        // The seek goes to the full duration, not to endAt, so the item ends.
        seekToEnd(duration)
    }

    private fun cancel() {
        cancelEnd?.invoke()
        cancelEnd = null
    }

    /** The parent show of a podcast episode, else null (general items have no prefs). */
    private fun showOf(item: PlayableItem): String? {
        val ref = item.ref ?: return null
        return if (item.kind == PlayableKind.PODCAST_EPISODE && ref.kind == RecordKind.EPISODE) {
            ref.parentId
        } else {
            null
        }
    }

    private companion object {
        const val MIN_DELAY_MS = 50L
        const val SLACK_MS = 1000L
    }
}

package com.talsatix.app.playback

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.talsatix.shared.player.SleepMode
import com.talsatix.shared.player.sleepDue
import com.talsatix.shared.player.sleepVolume

/**
 * Pauses playback after N minutes with a 20-second fade-down, at the end of a
 * chapter, or at the end of the item. Owns the mode and drives its own timers.
 * The trigger math is the pure functions of SleepTimer.kt; this orchestrates
 * them against the live player.
 */
class SleepController(
    private val now: () -> Long,
    private val schedule: (delayMs: Long, task: Runnable) -> () -> Unit,
    /** Trace hook for set/fire/clear lines. */
    private val log: (String) -> Unit,
) {
    var mode: SleepMode by mutableStateOf(SleepMode.Off)
        private set

    private var player: SleepPlayer? = null
    private var cancelTimer: (() -> Unit)? = null
    /** True while the fade has touched volume, so clear-time can restore 1.0. */
    private var faded = false
    /** Monotonic token so a stale timer never acts on a superseded mode. */
    private var ticket = 0

    /** Current time from the injected clock. */
    fun nowMs(): Long = now()

    /**
     * The Long multiplier keeps minutes * 60_000 from overflowing Int. For example, set(30) at
     * t=1_000 ends at 1_801_000.
     */
    fun set(minutes: Int) = start(SleepMode.Timed(now() + minutes * 60_000L, minutes))

    fun setEndOfItem() = start(SleepMode.EndOfItem)

    /**
     * Stop at the next chapter start strictly after the current position, so
     * end-of-chapter never stops on an instant. The boundaries are the given
     * [startsMs] snapshot. No next chapter (already in the final one) means
     * "end of this item".
     */
    fun setEndOfChapter(itemId: String, startsMs: List<Long>) {
        // With no player attached the position counts as 0, so the first chapter start after 0
        // becomes the target.
        val at = player?.positionMs() ?: 0L
        val end = startsMs.firstOrNull { it > at }
        if (end == null) setEndOfItem()
        else start(SleepMode.EndOfChapter(itemId, end, startsMs))
    }

    /**
     * Seek-aware re-anchor. For an end-of-chapter target, re-derive the next
     * chapter start strictly after [positionMs]; no later boundary means
     * end-of-item. Other modes are left as they are.
     */
    fun onSeeked(positionMs: Long) {
        val m = mode as? SleepMode.EndOfChapter ?: return
        val end = m.startsMs.firstOrNull { it > positionMs }
        if (end == null) {
            start(SleepMode.EndOfItem)
        } else {
            // This retargets in place without a new ticket, so the running chapter poll stays
            // valid and reads the new endMs.
            mode = m.copy(endMs = end)
            log("sleep retarget mode=${word(m)}")
        }
    }

    /**
     * Arm a TIMED sleep ending [ms] from now, through the same trigger path as
     * [set]. minutes = 0 marks it so the log reads "-".
     */
    fun setForMs(ms: Long) = start(SleepMode.Timed(now() + ms, 0))

    fun off() {
        clear()
        mode = SleepMode.Off
        log("sleep set mode=OFF minutes=-")
    }

    fun attach(player: SleepPlayer?) {
        this.player = player
        // Covers a player attached while end-of-item is already armed.
        if (mode is SleepMode.EndOfItem) player?.setPauseAtEnd(true)
    }

    fun detach(player: SleepPlayer) {
        // A detach from a player that has already been replaced is ignored and leaves the current
        // one armed.
        if (this.player !== player) return
        clear()
        mode = SleepMode.Off
        this.player = null
    }

    /**
     * Called when the current item ends. Only EndOfItem reacts here;
     * EndOfChapter is handled by its own position poll.
     */
    fun onItemEnded() {
        // Other modes ignore the item ending. A chapter target with no later start was already
        // turned into EndOfItem.
        if (mode !is SleepMode.EndOfItem) return
        clear()
        mode = SleepMode.Off
        log("sleep fired mode=END")
        player?.pause()
    }

    private fun start(next: SleepMode) {
        // The clear must run before mode changes, because it reads the old mode to drop an
        // EndOfItem pause flag.
        clear()
        mode = next
        log(
            "sleep set mode=${word(next)} minutes=" +
                if (next is SleepMode.Timed && next.minutes > 0) "${next.minutes}" else "-",
        )
        when (next) {
            is SleepMode.Timed -> {
                // Each arm takes a fresh ticket. A callback whose captured ticket no longer
                // matches does nothing.
                ticket++
                val my = ticket
                // The fade starts 20 s before the end: for a 30-minute timer set at 0, that is at
                // 1_780_000. With under 20 s left the delay clamps to 0 and fading starts at once.
                cancelTimer = schedule(
                    (next.endsAtMs - 20_000L - now()).coerceAtLeast(0),
                ) { if (my == ticket) beginFade() }
            }
            // End-of-item pausing is left to the player's pause-at-end flag;
            // without an attached player, attach re-asserts it.
            SleepMode.EndOfItem -> player?.setPauseAtEnd(true)
            is SleepMode.EndOfChapter -> {
                ticket++
                val my = ticket
                cancelTimer = schedule(CHAPTER_POLL_MS) { chapterTick(my) }
            }
            SleepMode.Off -> Unit
        }
    }

    private fun clear() {
        // Bumping the ticket also disarms any callback the cancel handle fails to stop.
        ticket++
        cancelTimer?.invoke()
        cancelTimer = null
        restoreVolume()
        // Drop the end-of-item pause flag so it does not stop later items.
        if (mode is SleepMode.EndOfItem) player?.setPauseAtEnd(false)
    }

    /** Restore volume 1.0 only if the fade actually touched it (no stray log). */
    private fun restoreVolume() {
        if (!faded) return
        faded = false
        player?.setVolume(1f)
        log("sleep volume restored")
    }

    private fun beginFade() {
        faded = true
        log("sleep fade start")
        // beginFade only runs from a matching ticket, so the current ticket is the armed one.
        tick(ticket)
    }

    private fun tick(my: Int) {
        if (my != ticket) return
        val m = mode as? SleepMode.Timed ?: return
        val t = now()
        if (sleepDue(m, t)) {
            log("sleep fired mode=TIMED")
            player?.pause()
            // Pause comes before the volume restore, so the jump back to 1.0 is not heard. The
            // bumped ticket stops any tick still queued.
            ticket++
            cancelTimer = null
            restoreVolume() // back to 1.0 for the next item
            mode = SleepMode.Off
            return
        }
        player?.setVolume(sleepVolume(m, t))
        // A shortened last step lands exactly on the end: with 300 ms left, the next tick comes in
        // 300 ms, not 500.
        cancelTimer = schedule(minOf(TICK_MS, m.endsAtMs - t)) { tick(my) }
    }

    private fun chapterTick(my: Int) {
        if (my != ticket) return
        val m = mode as? SleepMode.EndOfChapter ?: return
        val p = player
        // This path skips restoreVolume because the chapter mode never fades.
        if (p == null || p.mediaId() != m.itemId) {
            // The armed boundaries belonged to another item, so polling them is
            // meaningless: clear the mode quietly.
            ticket++
            cancelTimer = null
            mode = SleepMode.Off
            log("sleep cleared mode=CHAPTER reason=ITEM")
            return
        }
        // The >= makes landing exactly on the boundary count as reached.
        if (p.positionMs() >= m.endMs) {
            ticket++
            cancelTimer = null
            mode = SleepMode.Off
            log("sleep fired mode=CHAPTER")
            p.pause()
            return
        }
        cancelTimer = schedule(CHAPTER_POLL_MS) { chapterTick(my) }
    }

    private fun word(m: SleepMode) = when (m) {
        SleepMode.Off -> "OFF"
        is SleepMode.Timed -> "TIMED"
        SleepMode.EndOfItem -> "END"
        is SleepMode.EndOfChapter -> "CHAPTER"
    }

    private companion object {
        /** Fade tick cadence. */
        const val TICK_MS = 500L

        /** End-of-chapter boundary-poll cadence. */
        const val CHAPTER_POLL_MS = 250L
    }
}

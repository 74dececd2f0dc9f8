/*
 * The surf feed's auto-advance: each page gets a listening budget by kind; the budget runs down only
 * while the page's playback plays on a shown, connected screen with no sheet open, and when it is
 * spent (or playback ends or fails) the feed moves to the next page, with a warning before.
 */
package com.talsatix.shared.surf

import com.talsatix.shared.store.StoreClock

/** What a page plays, and the listening budget it gets before the feed moves on. */
enum class AdvanceKind(val budgetMs: Long) {
    RADIO(30_000L),
    PODCAST(45_000L),
    BOOK(60_000L),
}

/** Where the countdown stands. */
enum class AdvancePhase {
    /** No page yet, or the page was left. */
    IDLE,
    /** Auto-advance is turned off. */
    OFF,
    COUNTING,
    /** The last [SurfAdvance] warning span of the budget. */
    WARNING,
    /** The countdown waits; see [HoldReason]. */
    HELD,
    /** The listener chose to keep this page. */
    KEPT,
    /** The move is due: [SurfAdvance.takeDue] hands it out. */
    DUE,
    /** The budget is spent but there is no next page (yet). */
    END,
}

/** Why the countdown waits. */
enum class HoldReason {
    HIDDEN,
    SHEET,
    OFFLINE,
    /** A page reached by a move waits for its playback to start. */
    ARRIVED,
    /** The page's playback has not started, or buffers. */
    WAITING,
    PAUSED,
}

/** What made a move due. */
enum class AdvanceCause { TIMER, ENDED, ERROR }

/** A snapshot of the countdown; [secondsLeft] and [warningSeconds] are whole seconds, rounded up. */
data class AdvanceView(
    val phase: AdvancePhase,
    val hold: HoldReason?,
    val index: Int,
    val secondsLeft: Int?,
    val warningSeconds: Int?,
    val totalMs: Long,
    val cause: AdvanceCause?,
)

/**
 * The auto-advance machine for the page at [AdvanceView.index]. The budget is the larger of the
 * kind's budget and [warningMs]; it runs down only while playback plays (not buffering), the screen
 * is shown, online and without a sheet, and the page is not kept. Ended or failed playback makes the
 * move due at once. A due move waits while hidden, in a sheet or offline, and becomes [AdvancePhase.END]
 * when there is no next page. Not thread-safe: the main thread drives it.
 */
class SurfAdvance(private val clock: StoreClock, private val warningMs: Long = 5000L) {
    private var enabled = true
    private var shown = true
    private var sheet = false
    private var online = true
    private var index = -1
    private var kind: AdvanceKind? = null
    private var hasNext = false
    private var arrived = false
    private var everPlayed = false
    private var playing = false
    private var buffering = false
    private var error = false
    private var ended = false
    private var kept = false
    private var taken = false
    private var elapsedMs = 0L
    private var runningSince: Long? = null

    private val budgetMs: Long get() = maxOf(kind?.budgetMs ?: 0L, warningMs)

    fun setEnabled(on: Boolean) = change { enabled = on }
    fun shown(value: Boolean) = change { shown = value }
    fun sheet(open: Boolean) = change { sheet = open }
    fun online(value: Boolean) = change { online = value }
    fun hasNext(value: Boolean) = change { hasNext = value }

    /** The listener keeps this page: no move until the next page. */
    fun keep() = change { kept = true }

    /** Page [index] of [kind] settled; [held] when a move brought it there. Starts a fresh budget. */
    fun page(index: Int, kind: AdvanceKind, hasNext: Boolean, held: Boolean) = change {
        this.index = index
        this.kind = kind
        this.hasNext = hasNext
        arrived = held
        everPlayed = false
        playing = false
        buffering = false
        error = false
        ended = false
        kept = false
        taken = false
        elapsedMs = 0L
    }

    /** The page's playback state. */
    fun playback(playing: Boolean, buffering: Boolean, error: Boolean, ended: Boolean) = change {
        this.playing = playing
        this.buffering = buffering
        this.error = error
        this.ended = ended
        if (playing && !buffering) everPlayed = true
    }

    /** Budget left, in ms. */
    fun remainingMs(): Long = (budgetMs - elapsedAt(clock.monotonicMs())).coerceAtLeast(0L)

    /** Ms until the view next changes while the countdown runs (the next whole second); 0 when a move is due; null otherwise. */
    fun delayMs(): Long? {
        val v = view()
        if (v.phase == AdvancePhase.DUE) return 0L
        if (runningSince == null) return null
        val left = remainingMs()
        val toSecond = left % 1000L
        return if (toSecond == 0L) minOf(1000L, left).coerceAtLeast(1L) else toSecond
    }

    /** The index to move to, once, when the move is due; null otherwise. */
    fun takeDue(): Int? {
        if (view().phase != AdvancePhase.DUE) return null
        change { taken = true }
        return index + 1
    }

    fun view(): AdvanceView {
        val now = clock.monotonicMs()
        val left = (budgetMs - elapsedAt(now)).coerceAtLeast(0L)
        val cause = finished(left)
        val hold = hold()
        val phase = when {
            index < 0 || taken -> AdvancePhase.IDLE
            !enabled -> AdvancePhase.OFF
            kept -> AdvancePhase.KEPT
            cause != null && !hasNext -> AdvancePhase.END
            cause != null && (!shown || sheet || !online) -> AdvancePhase.HELD
            cause != null -> AdvancePhase.DUE
            hold != null -> AdvancePhase.HELD
            left <= warningMs -> AdvancePhase.WARNING
            else -> AdvancePhase.COUNTING
        }
        val seconds = ((left + 999L) / 1000L).toInt()
        return AdvanceView(
            phase = phase,
            hold = if (phase == AdvancePhase.HELD) hold else null,
            index = index,
            secondsLeft = seconds.takeIf { phase == AdvancePhase.COUNTING || phase == AdvancePhase.WARNING || phase == AdvancePhase.HELD },
            warningSeconds = seconds.takeIf { phase == AdvancePhase.WARNING },
            totalMs = budgetMs,
            cause = cause.takeIf { phase == AdvancePhase.DUE },
        )
    }

    /** Why the page is done, or null while it still runs. */
    private fun finished(leftMs: Long): AdvanceCause? = when {
        error -> AdvanceCause.ERROR
        ended -> AdvanceCause.ENDED
        kind != null && leftMs <= 0L -> AdvanceCause.TIMER
        else -> null
    }

    private fun hold(): HoldReason? = when {
        !shown -> HoldReason.HIDDEN
        sheet -> HoldReason.SHEET
        !online -> HoldReason.OFFLINE
        !everPlayed -> if (arrived) HoldReason.ARRIVED else HoldReason.WAITING
        buffering -> HoldReason.WAITING
        !playing -> HoldReason.PAUSED
        else -> null
    }

    /** Whether the budget runs down now. */
    private fun counts(): Boolean =
        enabled && index >= 0 && kind != null && !kept && !taken && hold() == null && !error && !ended

    private fun elapsedAt(now: Long): Long = elapsedMs + (runningSince?.let { (now - it).coerceAtLeast(0L) } ?: 0L)

    /** Folds the time run so far into the budget, applies [block], and re-arms the clock. */
    private inline fun change(block: () -> Unit) {
        val now = clock.monotonicMs()
        elapsedMs = elapsedAt(now).coerceAtMost(budgetMs.coerceAtLeast(0L))
        block()
        runningSince = if (counts()) now else null
    }
}

/*
 * The sleep timer's modes and its pure timing rules: when a timed sleep is due, how loud the
 * fade-down is, how many minutes remain, and when "end of this episode" is offered.
 */
package com.talsatix.shared.player

/** How the sleep timer stops playback. */
sealed interface SleepMode {
    /** No timer. */
    data object Off : SleepMode

    /** Pause when the current item ends. */
    data object EndOfItem : SleepMode

    /** Pause at [endsAtMs], after [minutes] (0 when set in milliseconds), fading down first. */
    data class Timed(val endsAtMs: Long, val minutes: Int) : SleepMode

    /** Pause at [endMs], the next of the chapter starts [startsMs], in item [itemId]. */
    data class EndOfChapter(val itemId: String, val endMs: Long, val startsMs: List<Long>) : SleepMode
}

/** How long a timed sleep fades down before it pauses. */
private const val SLEEP_FADE_MS = 20_000L

/** Whether the timed sleep [mode] is due at [nowMs]. */
fun sleepDue(mode: SleepMode.Timed, nowMs: Long): Boolean = nowMs >= mode.endsAtMs

/**
 * The volume at [nowMs]: full until the last 20 s, then falling in a straight line to silence at
 * the end.
 */
fun sleepVolume(mode: SleepMode.Timed, nowMs: Long): Float =
    ((mode.endsAtMs - nowMs).toFloat() / SLEEP_FADE_MS).coerceIn(0f, 1f)

/** Whole minutes left at [nowMs], rounded up (30 s left is 1); null once the time is up. */
fun sleepRemainingMinutes(mode: SleepMode.Timed, nowMs: Long): Int? {
    val left = mode.endsAtMs - nowMs
    if (left <= 0) return null
    return ((left + 59_999L) / 60_000L).toInt()
}

/** "End of this episode" is offered for an item that ends: not live, with a known length. */
fun sleepEndAllowed(live: Boolean, hasDuration: Boolean): Boolean = !live && hasDuration

/*
 * The jump-back pill's rule: after a jump within the item (transcript line, chapter, notes time,
 * bookmark, slider), whether to offer a way back and to where.
 */
package com.talsatix.shared.player

/** What made the player jump. */
enum class JumpCause { TRANSCRIPT_LINE, CHAPTER_NEXT, CHAPTER_PREVIOUS, CHAPTER_ROW, SLIDER, NOTES_TIME, BOOKMARK }

/** The offer to go back to [returnMs] after a jump made by [cause] at [shownAtMs]. */
data class BackPill(val returnMs: Long, val cause: JumpCause, val shownAtMs: Long)

/** Jumps shorter than this need no way back. */
private const val MIN_JUMP_MS = 10_000L

/**
 * The pill for a jump from [fromMs] to [toMs] at [nowMs]: it returns to [fromMs]. Null when the
 * jump covers less than 10 s either way.
 */
fun backPillFor(fromMs: Long, toMs: Long, cause: JumpCause, nowMs: Long): BackPill? =
    if (kotlin.math.abs(toMs - fromMs) < MIN_JUMP_MS) null
    else BackPill(fromMs.coerceAtLeast(0L), cause, nowMs)

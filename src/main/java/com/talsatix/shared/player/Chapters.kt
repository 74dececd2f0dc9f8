/*
 * The seek bar's rules: which chapters are usable, the chapter at a position, the segments the
 * chapters cut the bar into, the chapter start a drag crosses, and progress and time left.
 */
package com.talsatix.shared.player

import com.talsatix.shared.show.EpisodeChapter

/** One chapter's part of the seek bar, from [start] to [end] as fractions of the length. */
data class ChapterSegment(val start: Float, val end: Float)

/**
 * The chapters worth splitting an item by: those starting inside it (at or after 0 and, when the
 * length [durationMs] is known, before its end), in start order, one per start. Fewer than two
 * split nothing, so they give none.
 */
fun usableChapters(chapters: List<EpisodeChapter>, durationMs: Long?): List<EpisodeChapter> {
    val inside = chapters
        .filter { it.startMs >= 0 && (durationMs == null || it.startMs < durationMs) }
        .sortedBy { it.startMs }
        .distinctBy { it.startMs }
    return if (inside.size < 2) emptyList() else inside
}

/** The index of the chapter playing at [positionMs]: the last one started by then; -1 before the first. */
fun chapterAt(chapters: List<EpisodeChapter>, positionMs: Long): Int =
    chapters.indexOfLast { it.startMs <= positionMs }

/**
 * The seek bar segments of [chapters] over [durationMs]: one per usable chapter, each running to
 * the next start, the first from 0 and the last to the end. None without a length or usable
 * chapters.
 */
fun chapterSegments(chapters: List<EpisodeChapter>, durationMs: Long?): List<ChapterSegment> {
    if (durationMs == null || durationMs <= 0) return emptyList()
    val starts = usableChapters(chapters, durationMs).map { it.startMs.toFloat() / durationMs }
    return starts.mapIndexed { i, start ->
        ChapterSegment(if (i == 0) 0f else start, starts.getOrElse(i + 1) { 1f })
    }
}

/**
 * The chapter start a move from [fromMs] to [toMs] passes over (the first one met in its
 * direction); null when it passes none. The start of the first chapter is never crossed.
 */
fun crossedStart(chapters: List<EpisodeChapter>, fromMs: Long, toMs: Long): Long? {
    val starts = chapters.map { it.startMs }.filter { it >= 0 }.distinct().sorted().drop(1)
    return when {
        toMs > fromMs -> starts.firstOrNull { it > fromMs && it <= toMs }
        toMs < fromMs -> starts.lastOrNull { it >= toMs && it < fromMs }
        else -> null
    }
}

/** How far [positionMs] is through [durationMs], 0 to 1; null without a length. */
fun progress(positionMs: Long, durationMs: Long?): Float? =
    if (durationMs == null || durationMs <= 0) null
    else (positionMs.toFloat() / durationMs).coerceIn(0f, 1f)

/** The time left after [positionMs], never below 0; null without a length. */
fun remainingMs(positionMs: Long, durationMs: Long?): Long? =
    durationMs?.let { (it - positionMs).coerceAtLeast(0L) }

/** Whole minutes left after [positionMs], rounded up; null without a length or with nothing left. */
fun minutesLeft(positionMs: Long, durationMs: Long?): Int? {
    val left = remainingMs(positionMs, durationMs) ?: return null
    if (left <= 0) return null
    return ((left + 59_999L) / 60_000L).toInt()
}

/*
 * An episode's transcript: its lines (timed or not, with speakers), where it came from, and the
 * reader's rules: the line at a playback position, search hits, hit stepping and when to offer
 * a jump back to the current line.
 */
package com.talsatix.shared.transcript

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

/** Where a transcript came from: the show's feed, or generated from the audio. */
enum class TranscriptSource { FEED, GENERATED }

/** One line: its text, when it starts (null in an untimed transcript) and who speaks. */
data class TranscriptLine(
    val text: String,
    val startMs: Long?,
    val speaker: String? = null,
)

/** A transcript; [timed] tells that its lines carry start times. */
data class Transcript(
    val lines: List<TranscriptLine>,
    val timed: Boolean,
    val source: TranscriptSource,
)

/**
 * Reads a transcript object: `{"source": "feed"|"generated", "lines": [{"text", "startMs"?,
 * "speaker"?}]}`. Lines without text are dropped; the transcript is timed when every line has a
 * start. Null when there is no line or no lines array.
 */
fun parseTranscript(o: JsonObject): Transcript? {
    val arr = o["lines"] as? JsonArray ?: return null
    val lines = arr.mapNotNull { e ->
        val l = e as? JsonObject ?: return@mapNotNull null
        val text = (l["text"] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
        TranscriptLine(text, (l["startMs"] as? JsonPrimitive)?.longOrNull, (l["speaker"] as? JsonPrimitive)?.contentOrNull)
    }
    if (lines.isEmpty()) return null
    val source = if ((o["source"] as? JsonPrimitive)?.contentOrNull == "generated") TranscriptSource.GENERATED else TranscriptSource.FEED
    return Transcript(lines, lines.all { it.startMs != null }, source)
}

/**
 * The index of the line being spoken at [positionMs]: the last line starting at or before it.
 * -1 for an untimed transcript or a position before the first line.
 */
fun lineAt(transcript: Transcript, positionMs: Long): Int {
    if (!transcript.timed) return -1
    var found = -1
    for ((i, line) in transcript.lines.withIndex()) {
        val start = line.startMs ?: continue
        if (start <= positionMs) found = i else break
    }
    return found
}

/** The spans (inclusive ranges) of [query] in [text], ignoring case, left to right, not overlapping. */
fun matchRanges(text: String, query: String): List<IntRange> {
    val q = query.trim()
    if (q.isEmpty()) return emptyList()
    val out = ArrayList<IntRange>()
    var from = 0
    while (true) {
        val at = text.indexOf(q, from, ignoreCase = true)
        if (at < 0) break
        out.add(at until at + q.length)
        from = at + q.length
    }
    return out
}

/** The indices of the lines that contain [query] (trimmed, ignoring case); none for a blank query. */
fun searchLines(transcript: Transcript, query: String): List<Int> {
    val q = query.trim()
    if (q.isEmpty()) return emptyList()
    return transcript.lines.indices.filter { transcript.lines[it].text.contains(q, ignoreCase = true) }
}

/**
 * The hit cursor after one step through [hits]: the next or previous hit, wrapping around at
 * either end. A cursor outside the hits starts at the first (forward) or last (back) hit; with no
 * hits the cursor is -1.
 */
fun stepHit(hits: List<Int>, at: Int, forward: Boolean): Int {
    if (hits.isEmpty()) return -1
    if (at !in hits.indices) return if (forward) 0 else hits.lastIndex
    return if (forward) (at + 1) % hits.size else (at - 1 + hits.size) % hits.size
}

/**
 * Whether to offer "jump to now": not while following, only when there is a current line, and
 * only when that line lies outside the visible lines [first]..[last].
 */
fun showJumpToNow(following: Boolean, current: Int, first: Int, last: Int): Boolean =
    !following && current >= 0 && (current < first || current > last)

package com.talsatix.app.transcript

import com.talsatix.shared.show.EpisodeRecord
import com.talsatix.shared.transcript.TranscriptLine

/** The match-count label: [none] with no matches, [many] past 999 matches, otherwise [plain]. */
fun matchesLabel(
    current: Int,
    count: Int,
    plain: (Int, Int) -> String,
    many: (Int) -> String,
    none: String,
): String =
    when {
        // A negative count is treated as no matches.
        count <= 0 -> none
        // Only current is passed here, so a count of 1000 shows many(current) while 999 still
        // shows plain.
        count > 999 -> many(current)
        else -> plain(current, count)
    }

/** The spoken description of a line: speaker and text together when there is a speaker, the bare text when not. */
fun lineDescription(line: TranscriptLine, withSpeaker: (String, String) -> String?): String =
    line.speaker?.let { withSpeaker(it, line.text) } ?: line.text

/** A line plays only when the transcript is timed and the line has a start. */
fun hasPlayAction(line: TranscriptLine, timed: Boolean): Boolean =
    timed && line.startMs != null

/** The speaker is shown on a line that has one, when it differs from the previous line's. */
fun showSpeaker(lines: List<TranscriptLine>, index: Int): Boolean {
    // An out-of-range index or a line without a speaker shows none.
    val speaker = lines.getOrNull(index)?.speaker ?: return false
    // For speakers A, A, B the speaker is shown at 0 and 2 only.
    return index == 0 || lines[index - 1].speaker != speaker
}

/** A record gets a transcript section only when it has a transcript. */
fun showTranscriptSection(record: EpisodeRecord): Boolean =
    record.transcript != null

/** How many lines the preview joins. */
private const val PREVIEW_LINES = 3

/** The first few lines' text, joined with spaces. */
fun previewText(lines: List<com.talsatix.shared.transcript.TranscriptLine>): String =
    lines.asSequence().take(PREVIEW_LINES).joinToString(" ") { it.text }

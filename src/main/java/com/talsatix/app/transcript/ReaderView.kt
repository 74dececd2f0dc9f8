package com.talsatix.app.transcript

/** Everything the reader needs to draw. */
data class ReaderView(
    /** The line being read, `-1` before the first. */
    val line: Int = -1,
    /** The playback position in milliseconds. */
    val posMs: Long = 0,
    /** Whether the transcript is following the cursor by itself. */
    val follow: Boolean = false,
    /** Matches for the current query. */
    val hits: Int = 0,
    /** Which of them is current. */
    val at: Int = 0,
)

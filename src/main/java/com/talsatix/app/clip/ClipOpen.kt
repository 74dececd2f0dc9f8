package com.talsatix.app.clip

import com.talsatix.shared.clip.ClipPage
import com.talsatix.shared.nav.Screen

private const val MS_PER_SECOND = 1000L
private const val SECONDS_PER_MINUTE = 60L
private const val MINUTES_PER_HOUR = 60L

/** Formats [ms] as m:ss, or h:mm:ss from an hour up; negatives read as zero. */
fun clipClock(ms: Long): String {
    // Truncates to whole seconds before the coerce, so 3_725_999 ms gives 3725, formatted
    // "1:02:05".
    val total = (ms / MS_PER_SECOND).coerceAtLeast(0L)
    val seconds = total % SECONDS_PER_MINUTE
    val minutes = total / SECONDS_PER_MINUTE % MINUTES_PER_HOUR
    val hours = total / (SECONDS_PER_MINUTE * MINUTES_PER_HOUR)
    val ss = seconds.toString().padStart(2, '0')
    // Minutes are padded only when an hour precedes them, so 65_000 ms reads "1:05".
    return if (hours > 0L) "$hours:${minutes.toString().padStart(2, '0')}:$ss" else "$minutes:$ss"
}

/**
 * Null when the clip carries no media target to open in full.
 */
fun listenFullTarget(clip: ClipPage): Screen? = clip.mediaTarget

// The uppercase kind label for a clip's open target
fun clipOpenKind(screen: Screen): String = when (screen) {
    is Screen.Book -> "BOOK"
    is Screen.Show -> "SHOW"
    else -> "EPISODE"
}

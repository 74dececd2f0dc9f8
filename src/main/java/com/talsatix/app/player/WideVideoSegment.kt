package com.talsatix.app.player

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

/** A wide-video start selects the video segment; else the segment is untouched. */
internal fun wideVideoSegment(
    wideVideo: (@Composable (Modifier) -> Unit)?,
    segment: MutableState<WideSegment>,
) {
    // A null wideVideo leaves the segment unchanged; nothing here resets it.
    if (wideVideo != null) segment.value = WideSegment.VIDEO
}

package com.talsatix.app.player

import androidx.compose.runtime.Composable

/** The transcript surface: the content paints the whole transcript area from the playback position, a flag, and a seek callback. */
class TranscriptSlot(val content: @Composable (position: () -> Long, flag: Boolean, seek: (Long) -> Unit) -> Unit)

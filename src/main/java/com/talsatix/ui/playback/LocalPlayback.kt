package com.talsatix.ui.playback

import androidx.compose.runtime.staticCompositionLocalOf

import com.talsatix.shared.player.PlaybackPort

/** Playback port for the UI. Null unless provided. */
val LocalPlayback = staticCompositionLocalOf<PlaybackPort?> { null }

package com.talsatix.app.player

import androidx.compose.runtime.Composable

/**
 * Override slots for the now-playing player's chrome: the previous and next
 * chapter controls and the back pill. Each slot is a composable that can be
 * swapped per render.
 */
internal class ChapterSlots(
  val previous: @Composable () -> Unit = {},
  val next: @Composable () -> Unit = {},
  val backPill: @Composable () -> Unit = {},
)

package com.talsatix.app.surf

import com.talsatix.shared.catalog.WaveDrag

/**
 * Holds the state providers and callbacks for the wave drag gesture.
 */
class WaveSwipeHandler(
  val busy: () -> Boolean,
  val edgeLeft: () -> Float,
  val edgeRight: () -> Float,
  val distance: () -> Float,
  val velocity: () -> Float,
  val onFollow: (Float) -> Unit,
  val onEnd: (WaveDrag) -> Unit,
)

package com.talsatix.app.surf

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlinx.coroutines.CoroutineScope

/** Snap the card offset to [dx] without animation. */
internal fun snapOffset(offset: Animatable<Float, AnimationVector1D>, dx: Float): suspend CoroutineScope.() -> Unit {
  // Returns a block to launch; snapTo cancels any running offset animation.
  return { offset.snapTo(dx) }
}

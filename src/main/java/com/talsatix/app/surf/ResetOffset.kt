package com.talsatix.app.surf

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlinx.coroutines.CoroutineScope

/** Animate (or snap) the card offset back to rest. */
internal fun resetOffset(offset: Animatable<Float, AnimationVector1D>, animated: Boolean): suspend CoroutineScope.() -> Unit {
  return {
    // Both paths cancel any running offset animation; snapping lands on 0 at once.
    if (animated) offset.animateTo(0f) else offset.snapTo(0f)
  }
}

package com.talsatix.app.ui

import kotlinx.coroutines.CoroutineScope

/** Hands the release velocity to the motion. */
private class SheetMotionRelease(private val motion: SheetMotion) {
    /**
     * The scope is unused; the velocity is passed on unchanged.
     */
    suspend operator fun invoke(scope: CoroutineScope, velocity: Float) {
        motion.release(velocity)
    }
}

package com.talsatix.app.player

import androidx.compose.runtime.DisposableEffectResult

/** Invokes [off], if any, on disposal. */
class VideoStateOffEffect(private val off: (() -> Unit)?) : DisposableEffectResult {
    override fun dispose() {
        // With off null, disposal does nothing instead of throwing.
        off?.invoke()
    }
}

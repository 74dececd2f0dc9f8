package com.talsatix.app.ui

import androidx.compose.runtime.DisposableEffectResult
import com.talsatix.app.player.VideoPresentation

/**
 * Resets [VideoPresentation] when the effect is disposed.
 */
class VideoPresentationDisposable : DisposableEffectResult {
    /**
     * Called on VideoPresentation itself, so every disposing effect resets the same shared state.
     */
    override fun dispose() = VideoPresentation.reset()
}

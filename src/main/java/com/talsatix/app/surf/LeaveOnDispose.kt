package com.talsatix.app.surf

import androidx.compose.runtime.DisposableEffectResult

/** Leaves the controller when the effect is disposed. */
internal class LeaveOnDispose(private val controller: SurfController) : DisposableEffectResult {
    override fun dispose() {
        // Compose calls this when the effect leaves composition or restarts with new keys.
        controller.leave()
    }
}

package com.talsatix.app.browse

import androidx.compose.runtime.DisposableEffectResult
import com.talsatix.shared.browse.BrowseLeg

/**
 * Closes the given leg on the controller when the screen leaves composition.
 */
class LegDisposeEffect(
    private val controller: BrowseController,
    private val leg: BrowseLeg,
) : DisposableEffectResult {
    /**
     * Compose calls this on leaving composition or key change; closes only this leg.
     */
    override fun dispose() {
        controller.close(leg)
    }
}

/*
 * Compose dispose hook that closes the top-shows browse leg on the controller once the effect is
 * disposed.
 */
package com.talsatix.app.browse

import androidx.compose.runtime.DisposableEffectResult
import com.talsatix.shared.browse.BrowseLeg

class TopShowsDisposeEffect(private val controller: BrowseController) :
    DisposableEffectResult {
    override fun dispose() {
        controller.close(BrowseLeg.TOP_SHOWS)
    }
}

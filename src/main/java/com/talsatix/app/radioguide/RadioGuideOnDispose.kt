/*
 * When the effect is disposed, closes all guide days through the controller.
 */
package com.talsatix.app.radioguide

import androidx.compose.runtime.DisposableEffectResult

private class RadioGuideOnDispose(private val controller: RadioGuideController) : DisposableEffectResult {
    override fun dispose() = controller.close()
}

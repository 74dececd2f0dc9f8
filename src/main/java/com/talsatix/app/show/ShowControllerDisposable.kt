/*
 * Adapts a ShowController to a Compose disposable effect result, closing the controller on
 * dispose.
 */
package com.talsatix.app.show

import androidx.compose.runtime.DisposableEffectResult

class ShowControllerDisposable(private val controller: ShowController) : DisposableEffectResult {
    override fun dispose() = controller.close()
}

package com.talsatix.app.player

import androidx.compose.runtime.DisposableEffectResult

/** Cancels the ask on disposal, so no answer lands afterwards. */
class RememberVideoFindEffect(private val find: VideoFind) : DisposableEffectResult {
    override fun dispose() {
        // After this the resolver callback returns early, leaving phase and onFound untouched.
        find.cancel()
    }
}

package com.talsatix.app.player

import androidx.compose.runtime.DisposableEffectResult

/** Clears the jump-back with "CLOSED" when the Now Playing screen leaves composition. */
internal class JumpBackDisposable(
    private val jumpBack: JumpBack,
) : DisposableEffectResult {
    /**
     * Also runs when the effect's keys change, not only on final exit.
     */
    override fun dispose() {
        jumpBack.clear("CLOSED")
    }
}

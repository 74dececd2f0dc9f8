package com.talsatix.app.player

import com.talsatix.shared.player.SkipLengths

/**
 * The two customizable skip amounts. [load] reads the stored values; [setBack]/[setForward]
 * change them.
 */
interface SkipSettings {
    /** The current amounts. */
    val lengths: SkipLengths

    /**
     * Fills lengths from storage. Call it before relying on those values.
     */
    fun load()

    fun setBack(seconds: Int)

    fun setForward(seconds: Int)
}

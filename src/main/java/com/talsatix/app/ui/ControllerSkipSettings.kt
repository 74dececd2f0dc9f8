package com.talsatix.app.ui

import com.talsatix.app.playback.SkipController
import com.talsatix.app.player.SkipSettings
import com.talsatix.shared.player.SkipLengths

/** The app's view ↔ the one skip rule the queue uses ([SkipController]). */
class ControllerSkipSettings(private val skip: SkipController) : SkipSettings {
    /**
     * A getter, not a stored copy: each read goes back to the controller's current lengths.
     */
    override val lengths: SkipLengths get() = skip.ui
    override fun setBack(seconds: Int) = skip.setBack(seconds)
    override fun setForward(seconds: Int) = skip.setForward(seconds)
    override fun load() = skip.load()
}

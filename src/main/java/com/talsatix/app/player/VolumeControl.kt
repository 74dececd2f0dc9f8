package com.talsatix.app.player

/** The surface a volume binder drives: the level, the mute state, and a mute toggle. */
interface VolumeControl {
    /**
     * VOLUME_STEP is 1/20 = 0.05, so twenty steps change this by 1.0.
     */
    var level: Float
    val muted: Boolean
    fun toggleMute()
}

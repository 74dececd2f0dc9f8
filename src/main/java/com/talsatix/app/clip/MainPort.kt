package com.talsatix.app.clip

import com.talsatix.shared.clip.MainResume

/**
 * A value returned by hold is later passed back to release.
 */
interface MainPort {
    /** What main is playing right now, or null. */
    fun hold(): MainHold?

    fun release(hold: MainHold, startedDuringClip: Boolean): MainResume
}

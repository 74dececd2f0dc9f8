/*
 * Main playback under a clip: what plays pauses while the clip stories play and resumes after
 * them, unless something else was started meanwhile.
 */
package com.talsatix.app.desktop

import com.talsatix.app.clip.MainHold
import com.talsatix.app.clip.MainPort
import com.talsatix.shared.clip.MainResume

/** The [MainPort] over the program's [playback]; called on the UI thread, as the player is. */
internal class DesktopClipMain(private val playback: DesktopPlayback) : MainPort {
    /** Pauses what is playing and says what it was; null when nothing plays. */
    override fun hold(): MainHold? {
        val now = playback.now?.takeIf { it.playing } ?: return null
        playback.pause()
        return MainHold(now.mediaId, now.kind.isLive)
    }

    /** Resumes the held item, unless another one started during the clip or it plays already. */
    override fun release(hold: MainHold, startedDuringClip: Boolean): MainResume {
        val now = playback.now ?: return MainResume.NONE
        if (startedDuringClip || now.mediaId != hold.id || now.playing) return MainResume.STAY
        playback.toggle()
        return MainResume.RESUME
    }
}

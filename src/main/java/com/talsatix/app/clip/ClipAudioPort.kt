package com.talsatix.app.clip

import com.talsatix.shared.clip.CaptureSpec

/** The audio boundary the clip player drives. */
interface ClipAudioPort {
    /** Where the callbacks go. */
    var listener: ClipAudioListener?

    /** Prepare [url] confined to [startMs, endMs]. */
    fun load(url: String, startMs: Long, endMs: Long)

    fun pause()

    fun play()

    /** Let go of the loaded source. */
    fun releaseSource()

    /** Current playback position. */
    fun positionMs(): Long

    fun setMuted(muted: Boolean)

    fun place(offsetMs: Long, atMs: Long)

    /** Cut [spec]'s span; the result arrives through [ClipAudioListener.onCaptured]. */
    fun capture(spec: CaptureSpec)

    /**
     * Full teardown, beyond releaseSource, which drops only the loaded source.
     */
    fun release()
}

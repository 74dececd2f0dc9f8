package com.talsatix.app.clip

import com.talsatix.shared.clip.Capture

/** Words owed back to the state machine. */
interface ClipAudioListener {
    /** Prepared. Carries the episode's full duration, if known. */
    fun onReady(durationMs: Long?)

    /** Played to its end. */
    fun onEnded()

    /** Playback failed; [kind] names the failure. */
    fun onError(kind: String)

    /**
     * The system took the audio back (a phone call, a focus steal) — as opposed to a
     * user pause or the clip simply ending.
     */
    fun onPausedBySystem() {}

    /**
     * A [ClipAudioPort.capture] finished: the encoded cut, or null where none exists.
     * [firstMediaUs] is the capture timeline's zero on the media clock; null if no frame was seen.
     */
    fun onCaptured(capture: Capture?, firstMediaUs: Long?) {}
}

/*
 * The seam between the desktop player and the audio output device: opening an item's stream and
 * driving the opened track (play, pause, seek, speed, volume), with the events the device reports.
 */
package com.talsatix.app.desktop

/** The audio output device: it opens streams and plays them. */
fun interface AudioOutput {
    /**
     * Opens [url] and starts reading it; [events] hears, on any thread, when the track is ready or
     * failed. [durationMs] is the item's known length (null for a live stream or an unknown one),
     * [startMs] where playback starts.
     */
    fun open(url: String, durationMs: Long?, startMs: Long, events: AudioEvents): AudioTrack
}

/** What an opened track reports. */
interface AudioEvents {
    /** The stream answered and plays; [durationMs] is its length when known. */
    fun ready(durationMs: Long?)

    /** The stream could not be opened or read; [reason] says why. */
    fun failed(reason: String)
}

/** One opened stream. */
interface AudioTrack {
    /** Start or resume playing. */
    fun play()

    /** Pause, keeping the position. */
    fun pause()

    /** Move the playhead to [ms]. */
    fun seekTo(ms: Long)

    /** Play at [speed] (1 is normal). */
    fun setSpeed(speed: Float)

    /** Set the output level, 0 to 1. */
    fun setVolume(level: Float)

    /** The playhead in milliseconds. */
    fun positionMs(): Long

    /** Whether an item with a length has played to its end. */
    fun ended(): Boolean

    /** Fills [out] with the levels (0 to 1) of what plays now, one per band; zeros while paused. */
    fun levels(out: FloatArray)

    /** Stop reading and let the stream go. */
    fun close()
}

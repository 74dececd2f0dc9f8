/*
 * The desktop clip audio: plays a clip's span of an episode through the same AudioOutput the
 * player uses, and ends it at the span's end. The output decodes nothing, so no capture is cut.
 */
package com.talsatix.app.desktop

import com.talsatix.app.clip.ClipAudioListener
import com.talsatix.app.clip.ClipAudioPort
import com.talsatix.shared.clip.CaptureSpec
import java.util.concurrent.Executor

/**
 * The desktop [ClipAudioPort] over [output]. Members are called on [main], where the track's
 * events and the [schedule]d end checks are delivered too.
 */
class DesktopClipAudio(
    private val output: AudioOutput,
    private val schedule: (Long, Runnable) -> () -> Unit,
    private val main: Executor,
) : ClipAudioPort {
    override var listener: ClipAudioListener? = null

    private var track: AudioTrack? = null

    /** Raised with each load and release, so events of an older source are ignored. */
    private var seq = 0
    private var spanEndMs = 0L

    /** Where the clip ends on the media clock: the span's end moved by the placed offset. */
    private var endMs = 0L
    private var muted = false
    private var cancelTick: (() -> Unit)? = null

    override fun load(url: String, startMs: Long, endMs: Long) {
        releaseSource()
        val at = seq
        spanEndMs = endMs
        this.endMs = endMs
        val events = object : AudioEvents {
            // The episode's full length is not known here, so none is reported.
            override fun ready(durationMs: Long?) = main.execute { if (at == seq) listener?.onReady(durationMs) }

            override fun failed(reason: String) = main.execute {
                if (at == seq) {
                    stopTick()
                    listener?.onError(errorKind(reason))
                }
            }
        }
        track = output.open(url, null, startMs, events).also { it.setVolume(if (muted) 0f else 1f) }
    }

    override fun pause() {
        track?.pause()
        stopTick()
    }

    override fun play() {
        val t = track ?: return
        t.play()
        startTick()
    }

    override fun releaseSource() {
        seq++
        stopTick()
        track?.close()
        track = null
    }

    override fun positionMs(): Long = track?.positionMs() ?: 0L

    override fun setMuted(muted: Boolean) {
        this.muted = muted
        track?.setVolume(if (muted) 0f else 1f)
    }

    /** Moves the playhead to [atMs]; the clip then ends [offsetMs] after the span's end. */
    override fun place(offsetMs: Long, atMs: Long) {
        endMs = spanEndMs + offsetMs
        track?.seekTo(atMs)
    }

    /** Nothing is decoded, so the answer is "no cut", delivered on [main]. */
    override fun capture(spec: CaptureSpec) {
        val at = seq
        main.execute { if (at == seq) listener?.onCaptured(null, null) }
    }

    override fun release() {
        releaseSource()
        listener = null
    }

    /** While playing, checks each tick whether the playhead reached the clip's end. */
    private fun startTick() {
        stopTick()
        val at = seq
        cancelTick = schedule(TICK_MS) {
            cancelTick = null
            val t = track
            if (at != seq || t == null) return@schedule
            if (t.positionMs() >= endMs) {
                t.pause()
                listener?.onEnded()
            } else {
                startTick()
            }
        }
    }

    private fun stopTick() {
        cancelTick?.invoke()
        cancelTick = null
    }

    private companion object {
        const val TICK_MS = 100L

        /** A failure to reach the stream is a network error; any other reason is passed on as it is. */
        fun errorKind(reason: String): String = when (reason) {
            "ConnectException", "UnknownHostException", "NoRouteToHostException" -> "ERROR_CODE_IO_NETWORK_CONNECTION_FAILED"
            "SocketTimeoutException" -> "ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT"
            else -> reason
        }
    }
}

/*
 * Stands in for the computer's audio output device (decoder and speakers): it opens an item's
 * stream over HTTP, or a local file (a failure there is the track's failure), reads the body while
 * the track plays, and moves the playhead by the clock and the speed; an item with a length ends
 * at it. Nothing is decoded or heard: the levels it reports are read from the stream's bytes.
 */
package com.talsatix.stubs.audio

import com.talsatix.app.desktop.AudioEvents
import com.talsatix.app.desktop.AudioOutput
import com.talsatix.app.desktop.AudioTrack
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.util.concurrent.Executor
import kotlin.math.abs

/** The stand-in output: each track reads its stream on [net]; [clock] (ms) moves the playheads. */
class StandInAudioOutput(
    private val clock: () -> Long,
    private val net: Executor,
) : AudioOutput {
    override fun open(url: String, durationMs: Long?, startMs: Long, events: AudioEvents): AudioTrack =
        Track(url, durationMs, startMs, events).also { t -> net.execute { t.read() } }

    private inner class Track(
        private val url: String,
        private val durationMs: Long?,
        startMs: Long,
        private val events: AudioEvents,
    ) : AudioTrack {
        private val lock = Object()
        private var baseMs = startMs
        private var sinceMs: Long? = null
        private var speed = 1f
        private var volume = 1f
        private var playing = false
        private var ready = false
        private var closed = false
        private val body = ByteArrayOutputStream()
        private var bytes = ByteArray(0)

        /** Opens the stream, then reads it while the track plays, until it ends or is closed. */
        fun read() {
            val conn = try {
                URI(url).toURL().openConnection().apply {
                    connectTimeout = TIMEOUT_MS
                    readTimeout = TIMEOUT_MS
                }
            } catch (e: IllegalArgumentException) {
                return events.failed("bad url")
            } catch (e: IOException) {
                return events.failed(e.javaClass.simpleName)
            }
            try {
                // A recording is a local file; a stream answers over HTTP with its status.
                if (conn is HttpURLConnection && conn.responseCode !in 200..299) {
                    return events.failed("http ${conn.responseCode}")
                }
                conn.connect()
                synchronized(lock) {
                    ready = true
                    if (playing) sinceMs = clock()
                }
                events.ready(durationMs)
                conn.inputStream.use { input ->
                    val chunk = ByteArray(CHUNK)
                    while (true) {
                        synchronized(lock) {
                            while (!playing && !closed) lock.wait()
                        }
                        if (synchronized(lock) { closed }) break
                        val n = input.read(chunk)
                        if (n < 0) break
                        synchronized(lock) {
                            if (body.size() < KEEP_BYTES) body.write(chunk, 0, n)
                            bytes = body.toByteArray()
                        }
                    }
                }
            } catch (e: IOException) {
                if (!synchronized(lock) { closed }) events.failed(e.javaClass.simpleName)
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
            } finally {
                (conn as? HttpURLConnection)?.disconnect()
            }
        }

        override fun play() = synchronized(lock) {
            playing = true
            if (ready && sinceMs == null) sinceMs = clock()
            lock.notifyAll()
        }

        override fun pause() = synchronized(lock) {
            fold()
            sinceMs = null
            playing = false
        }

        override fun seekTo(ms: Long) = synchronized(lock) {
            fold()
            baseMs = durationMs?.let { ms.coerceIn(0L, it) } ?: ms.coerceAtLeast(0L)
        }

        override fun setSpeed(speed: Float) = synchronized(lock) {
            fold()
            this.speed = speed
        }

        override fun setVolume(level: Float) = synchronized(lock) {
            volume = level
        }

        override fun positionMs(): Long = synchronized(lock) {
            val moved = sinceMs?.let { ((clock() - it) * speed).toLong() } ?: 0L
            val at = baseMs + moved
            durationMs?.let { minOf(at, it) } ?: at
        }

        override fun ended(): Boolean = durationMs != null && positionMs() >= durationMs

        override fun levels(out: FloatArray) {
            val (data, at, gain) = synchronized(lock) { Triple(bytes, positionMs(), if (playing) volume else 0f) }
            if (data.isEmpty() || out.isEmpty() || gain == 0f) return out.fill(0f)
            // The bytes under the playhead, one slice per band; each band's level is how far its
            // bytes stray from the middle value.
            val start = ((at * BYTES_PER_MS) % data.size).toInt()
            for (i in out.indices) {
                var sum = 0
                for (j in 0 until BAND_BYTES) {
                    sum += abs(data[(start + i * BAND_BYTES + j) % data.size].toInt())
                }
                out[i] = (sum.toFloat() / BAND_BYTES / 128f * gain).coerceIn(0f, 1f)
            }
        }

        override fun close() = synchronized(lock) {
            fold()
            sinceMs = null
            closed = true
            playing = false
            lock.notifyAll()
        }

        /** Moves what the clock has played into [baseMs]. */
        private fun fold() {
            val since = sinceMs ?: return
            val now = clock()
            baseMs += ((now - since) * speed).toLong()
            durationMs?.let { baseMs = minOf(baseMs, it) }
            sinceMs = now
        }
    }

    private companion object {
        const val TIMEOUT_MS = 5_000
        const val CHUNK = 4096
        const val KEEP_BYTES = 1 shl 20
        const val BYTES_PER_MS = 16L
        const val BAND_BYTES = 32
    }
}

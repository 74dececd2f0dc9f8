/*
 * Stands in for the computer's radio recorder (the host's recording form, scheduler and the
 * recorder process): it records a live station's stream from the server into a file under the
 * recordings folder, for a fixed span or until stopped, and schedules a guide show's span. The
 * station badges it reports say which stations record now and which have a recording scheduled,
 * and the Recordings segment lists what it records, has scheduled and has made. A recording's file
 * is named "<station slug> <start> <title>.mp3"; its length is read from its size at 128 kbit/s.
 */
package com.talsatix.stubs.recorder

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import com.talsatix.app.playback.Recording
import com.talsatix.app.playback.Recordings
import com.talsatix.app.player.GuideRecordTarget
import com.talsatix.app.player.RecordSlot
import com.talsatix.app.player.RecordingPillAction
import com.talsatix.app.ui.StationBadge
import com.talsatix.app.ui.StationBadges
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.PlayableKind
import com.talsatix.shared.player.playableId
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.concurrent.Executor

/**
 * The stand-in recorder: recordings go to [dir], streams are read on [net], and its state changes
 * on [main], where [schedule]d tasks run too. A recording started from the player lasts an hour
 * unless stopped; a scheduled one lasts its show's span. [nowMs] is the wall clock.
 */
class StandInRecorder(
    private val dir: File,
    private val net: Executor,
    private val main: Executor,
    private val schedule: (Long, Runnable) -> () -> Unit,
    private val nowMs: () -> Long,
    private val log: (String) -> Unit = {},
) : RecordSlot, RecordingPillAction, StationBadges, Recordings {

    /** One running recording into [file], from [startedMs]; [end] cancels its scheduled end. */
    private class Run(val file: File, val startedMs: Long, val title: String, var end: () -> Unit = {}) {
        @Volatile
        var stopped = false
    }

    /** The running recordings by station slug. */
    private val runs = mutableStateMapOf<String, Run>()

    /** The scheduled shows, each with the cancel of its start. */
    private val planned = mutableStateMapOf<GuideRecordTarget, () -> Unit>()

    /** The finished recordings, newest first, starting with those already in [dir]. */
    override val ready = mutableStateListOf<Recording>().apply {
        addAll(dir.listFiles().orEmpty().mapNotNull(::recordingOf).sortedByDescending { it.startedMs })
    }

    override val running: List<Recording>
        get() = runs.map { (slug, run) -> Recording(item(run.file, slug, run.title, null), run.startedMs) }

    override val upcoming: List<GuideRecordTarget> get() = planned.keys.sortedBy { it.startMs }

    /** Live stations only: a station needs a stream and a slug to be recorded. */
    override fun offered(item: PlayableItem?): Boolean =
        item != null && item.kind.isLive && item.stationSlug != null && item.source.isNotBlank()

    /** Records [item]'s station now, unless it already records. */
    override fun open(item: PlayableItem) {
        val slug = item.stationSlug
        if (!offered(item) || slug == null || slug in runs) return
        start(slug, item.source, item.title, SPAN_MS)
    }

    /** The badge's tap: stops the station's recording, else drops its scheduled shows. */
    override fun open(stationSlug: String) {
        if (end(stationSlug)) return
        planned.keys.filter { it.stationSlug == stationSlug }.forEach { t ->
            planned.remove(t)?.invoke()
            log("record unscheduled station=$stationSlug show=${t.showId}")
        }
    }

    override val offersShows: Boolean get() = true

    /** Schedules [target]'s span; a show without a stream, or already over, is not recorded. */
    override fun openShow(target: GuideRecordTarget) {
        val url = target.streamUrl?.takeIf { it.isNotBlank() } ?: return
        val now = nowMs()
        if (target.endMs <= now || target in planned) return
        planned[target] = schedule(target.startMs - now, Runnable {
            if (planned.remove(target) != null && target.stationSlug !in runs) {
                start(target.stationSlug, url, target.showName, target.endMs - nowMs())
            }
        })
        log("record scheduled station=${target.stationSlug} show=${target.showId}")
    }

    override fun of(slug: String): StationBadge = when {
        slug in runs -> StationBadge.RECORDING
        planned.keys.any { it.stationSlug == slug } -> StationBadge.SCHEDULED
        else -> StationBadge.NONE
    }

    override fun stop(stationSlug: String) {
        end(stationSlug)
    }

    private fun start(slug: String, url: String, title: String, span: Long) {
        val at = nowMs()
        val name = title.replace(UNSAFE, "_").trim()
        val run = Run(File(dir, "$slug ${STAMP.format(Instant.ofEpochMilli(at))} $name.mp3"), at, name)
        runs[slug] = run
        run.end = schedule(span, Runnable { if (runs[slug] === run) end(slug) })
        log("record start station=$slug span=${span / 1000}")
        net.execute { copy(slug, url, run) }
    }

    /** Ends [slug]'s recording, which joins the ready ones when it holds anything; false when it records nothing. */
    private fun end(slug: String): Boolean {
        val run = runs.remove(slug) ?: return false
        run.stopped = true
        run.end()
        recordingOf(run.file)?.let { ready.add(0, it) }
        log("record stop station=$slug")
        return true
    }

    /** The recording in [file]; null for another file or an empty one. */
    private fun recordingOf(file: File): Recording? {
        if (!file.isFile || file.length() == 0L || !file.name.endsWith(".mp3")) return null
        val parts = file.name.removeSuffix(".mp3").split(' ', limit = 3)
        if (parts.size < 3) return null
        val at = runCatching { Instant.from(STAMP.parse(parts[1])).toEpochMilli() }.getOrNull() ?: return null
        return Recording(item(file, parts[0], parts[2], file.length() / BYTES_PER_MS), at)
    }

    /** A recording as the player plays it: an on-demand item from its local file, with no catalog record. */
    private fun item(file: File, slug: String, title: String, durationMs: Long?) = PlayableItem(
        playableId(PlayableKind.PODCAST_EPISODE, "rec-" + file.name.split(' ', limit = 3).take(2).joinToString("-")),
        PlayableKind.PODCAST_EPISODE, title, file.toURI().toString(), durationMs = durationMs, stationSlug = slug,
    )

    /** Copies the stream into the run's file until it ends or the run is stopped. */
    private fun copy(slug: String, url: String, run: Run) {
        try {
            val conn = URI(url).toURL().openConnection().apply {
                connectTimeout = TIMEOUT_MS
                readTimeout = TIMEOUT_MS
            }
            try {
                if (conn is HttpURLConnection && conn.responseCode !in 200..299) throw IOException("http ${conn.responseCode}")
                dir.mkdirs()
                conn.getInputStream().use { input ->
                    run.file.outputStream().use { out ->
                        val chunk = ByteArray(CHUNK)
                        while (!run.stopped) {
                            val n = input.read(chunk)
                            if (n < 0) break
                            out.write(chunk, 0, n)
                        }
                    }
                }
                // Stopped before the stream gave anything: no recording is left behind.
                if (run.file.length() == 0L) run.file.delete()
            } finally {
                (conn as? HttpURLConnection)?.disconnect()
            }
        } catch (e: IOException) {
            failed(slug, run, e.message ?: e.javaClass.simpleName)
        } catch (e: IllegalArgumentException) {
            failed(slug, run, "bad url")
        }
    }

    private fun failed(slug: String, run: Run, reason: String) {
        log("record failed station=$slug reason=$reason")
        main.execute { if (runs[slug] === run) end(slug) }
    }

    private companion object {
        /** A recording started from the player lasts an hour unless stopped. */
        const val SPAN_MS = 60L * 60 * 1000
        const val TIMEOUT_MS = 5_000
        const val CHUNK = 4096

        /** 128 kbit/s. */
        const val BYTES_PER_MS = 16L
        val UNSAFE = Regex("[\\\\/:*?\"<>|]")
        val STAMP: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss").withZone(ZoneOffset.UTC)
    }
}

package com.talsatix.app.transcript

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.talsatix.app.home.ScreenCache
import com.talsatix.shared.catalog.episodePlayable
import com.talsatix.shared.show.EpisodeRecord
import com.talsatix.shared.show.episodeKey
import com.talsatix.shared.show.parseEpisodePage
import com.talsatix.shared.transcript.Transcript
import kotlinx.coroutines.channels.Channel
import java.util.concurrent.Executor

/**
 * Loads and holds the open episode's transcript. The episode page is read and parsed on [io], and the
 * result is published on [main].
 */
class TranscriptController(
    private val cache: ScreenCache,
    private val io: Executor,
    private val main: Executor,
    private val nowMs: () -> Long,
    private val log: (String, String) -> Unit,
    private val origin: String = "https://app.example",
) {
    /** What the screen renders; recomposes as it changes. */
    var state by mutableStateOf(TranscriptUi())
        /**
         * Only forEpisode and close replace the state, so the screen sees no other changes.
         */
        private set

    /** When set, its page body takes the place of reading the cache; a null result falls back to the cache. */
    var pageOverride: ((String, String) -> String?)? = null

    /** Commands for the reader, unbounded so none is dropped. */
    val commands: Channel<ReaderCommand> = Channel(Channel.UNLIMITED)

    /** Where the visible text is, as last reported by the reader. */
    @Volatile
    var view: ReaderView = ReaderView()

    /** Told about a loaded record that has a transcript. */
    var onRecord: ((EpisodeRecord) -> Unit)? = null

    /** Patches each parsed record before it is published or handed to [onRecord]. */
    @Volatile
    var recordFilter: ((EpisodeRecord) -> EpisodeRecord)? = null

    // Bumped by every open and close, so a load that finishes late doesn't publish.
    private var ticket = 0

    private fun parsePage(body: String): EpisodeRecord? {
        val parsed = parseEpisodePage(body, origin) ?: return null
        // With no filter set, the parsed record is used unchanged.
        return recordFilter?.invoke(parsed) ?: parsed
    }

    /** Opens a transcript for [podcast]/[episode]. Already on it and loaded → a no-op (re-open is free). */
    fun forEpisode(podcast: String, episode: String) {
        // A load still in flight for the same episode is not reused; it starts over with a new
        // ticket.
        if (state.forEpisode == (podcast to episode) && state.loaded) return
        val myTicket = ++ticket
        // Clears the previous episode's transcript and marks the screen not loaded until this load
        // publishes.
        state = TranscriptUi(forEpisode = podcast to episode)
        io.execute {
            val override = pageOverride?.invoke(podcast, episode)
            // The cache is read only when the override yields null, so an overridden page has no
            // stored entry.
            val stored = if (override == null) cache.read(episodeKey(podcast, episode)) else null
            val record = (override ?: stored?.body)?.let { parsePage(it) }
            // Uses the cache entry's stored time, or the current time when the page came from the
            // override.
            val item = record?.let { episodePlayable(it.podcast, it.episode, stored?.storedAtMs ?: nowMs()) }
            main.execute {
                // The check runs on main, so a close or later open since this load began drops its
                // result.
                if (ticket != myTicket) return@execute // a newer open won the race
                state = TranscriptUi(record?.transcript, podcast to episode, item, loaded = true)
                // Listeners hear about the record only after the state is published, and only when
                // it has a transcript.
                record?.takeIf { it.transcript != null }?.let { onRecord?.invoke(it) }
                // A missing record and a record without a transcript are both logged as none.
                if (record?.transcript == null) logNone(TranscriptFrom.EPISODE)
            }
        }
    }

    /** Drops the transcript and ends whatever load is in flight. */
    fun close() {
        // The io read still finishes, but its main-thread callback sees a stale ticket and
        // publishes nothing.
        ++ticket
        state = TranscriptUi()
    }

    // Diagnostics, logged under the "OcTranscript" tag.

    private fun say(line: String) = log("OcTranscript", line)

    fun logOpen(from: TranscriptFrom, t: Transcript) = say(
        "transcript open from=${from.name} lines=${t.lines.size} " +
            "timed=${t.timed} source=${t.source.name}",
    )

    fun logNone(from: TranscriptFrom) = say("transcript none from=${from.name}")

    fun logFollow(on: Boolean, reason: FollowReason) =
        say("transcript follow on=$on reason=${reason.name}")

    fun logSeek(line: Int, ms: Long, playing: Boolean) =
        say("transcript seek line=$line ms=$ms playing=$playing")

    fun logSearch(hits: Int, len: Int) = say("transcript search hits=$hits len=$len")

    fun logStep(next: Boolean, at: Int, of: Int) =
        say("transcript step dir=${if (next) "NEXT" else "PREV"} at=$at of=$of")

}

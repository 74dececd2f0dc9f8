/*
 * Keeps one Now-Info subject in sync with five detail reads and a live station poll. `show` turns
 * a playable item into a target, closes every read that target does not use, opens the ones it
 * does, and starts or stops the poll. `hide` clears the target and closes everything. `target` and
 * `localChapters` are Compose state, so UI reading them recomposes on change. `create` builds all
 * five reads over one cache, transport and executor set. Each read gets its own key, request,
 * parse and row-count functions; a malformed argument yields a fixed invalid key and no request.
 */
package com.talsatix.app.player

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.talsatix.app.detail.DetailRead
import com.talsatix.app.detail.FixtureAnswer
import com.talsatix.app.home.ScreenCache
import com.talsatix.shared.book.bookKey
import com.talsatix.shared.catalog.BookPage
import com.talsatix.shared.catalog.bookPageRequest
import com.talsatix.shared.catalog.isCatalogSlug
import com.talsatix.shared.catalog.parseBookPage
import com.talsatix.shared.player.NowInfoTarget
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.nowInfoTarget
import com.talsatix.shared.show.EpisodeChapter
import com.talsatix.shared.show.EpisodeRecord
import com.talsatix.shared.show.chaptersKey
import com.talsatix.shared.show.chaptersRequest
import com.talsatix.shared.show.episodeKey
import com.talsatix.shared.show.episodePageRequest
import com.talsatix.shared.show.isChapterId
import com.talsatix.shared.show.parseChapters
import com.talsatix.shared.show.parseEpisodePage
import com.talsatix.shared.station.StationLeg
import com.talsatix.shared.station.StationProfileView
import com.talsatix.shared.station.StationRecord
import com.talsatix.shared.station.isStationSlug
import com.talsatix.shared.station.parseStationPage
import com.talsatix.shared.station.parseStationProfile
import com.talsatix.shared.station.stationInfoKey
import com.talsatix.shared.station.stationInfoRequest
import com.talsatix.shared.station.stationKey
import com.talsatix.shared.station.stationProfileRequest
import com.talsatix.shared.sync.Reachability
import com.talsatix.shared.sync.SyncTransport
import java.util.concurrent.Executor

/**
 * The Now-Info subject module: a composite of station / episode /
 * book detail reads plus a live poll loop. The subject is resolved
 * via `nowInfoTarget(item)`; this module routes it and opens the
 * matching combination of reads.
 *
 * Owns two kinds of read:
 *  - detail reads (station info / profile, episode info / chapters,
 *    book info), opened when the subject resolves and closed when it
 *    changes;
 *  - a live poll loop via [StationLivePoll].
 */
class NowInfo(
    val station: DetailRead<StationRecord>,
    val episode: DetailRead<EpisodeRecord>,
    val book: DetailRead<BookPage>,
    val chapters: DetailRead<List<EpisodeChapter>>,
    val related: DetailRead<StationProfileView>,
    val live: StationLivePoll,
    val log: (String, String) -> Unit,
) {
    /** The resolved subject (null = no subject). */
    var target: NowInfoTarget? by mutableStateOf(null)
        /**
         * Only `show` and `hide` assign the target, so it always matches the reads those methods
         * opened.
         */
        private set

    /**
     * Locally supplied chapters; when set, [chapterList] prefers them
     * over the chapters read.
     */
    var localChapters: List<EpisodeChapter>? by mutableStateOf(null)

    /**
     * Elvis only skips nulls, so a non-null but empty `localChapters` still wins over chapters
     * that were read.
     */
    fun chapterList(): List<EpisodeChapter> = localChapters ?: chapters.ui.value ?: emptyList()

    /**
     * Resolves the subject via `nowInfoTarget` and starts the
     * matching combination of detail reads + (live) poll loop.
     */
    fun show(item: PlayableItem?) {
        val next = nowInfoTarget(item)
        // The target is published before any read is opened or closed below.
        target = next
        when (next) {
            // A null subject stops the poll with ITEM, unlike `hide`, which stops it with CLOSED.
            null -> closeAll(LiveStop.ITEM)
            is NowInfoTarget.Station -> {
                // Reads belonging to other subject kinds are closed first, so only this station's
                // reads stay open.
                episode.close(); chapters.close(); book.close()
                station.open(next.pageArg)
                // Only page args with an "s/" prefix carry a station slug for the profile read,
                // e.g. "s/jazz" opens related with "jazz". Any other form closes related so an
                // earlier station's profile does not linger.
                if (next.pageArg.startsWith("s/")) {
                    related.open(next.pageArg.substring(2))
                } else {
                    related.close()
                }
                // With no live id, `let` yields null and the poll is stopped instead of started.
                next.liveId?.let { live.start(it) } ?: live.stop(LiveStop.ITEM)
            }
            is NowInfoTarget.Episode -> {
                station.close(); related.close(); book.close()
                live.stop(LiveStop.ITEM)
                // Produces "podcast/episode", which `episodeArg` in `create` splits back into a
                // slug pair for the key and request.
                episode.open("${next.podcastSlug}/${next.episodeSlug}")
                // A missing id becomes an empty segment, e.g. podcastId null and episodeId 42
                // gives "/42". That argument still goes through `idPair` before any key or request
                // is built.
                chapters.open("${next.podcastId ?: ""}/${next.episodeId ?: ""}")
            }
            is NowInfoTarget.Chapter -> {
                station.close(); related.close(); episode.close(); chapters.close()
                live.stop(LiveStop.ITEM)
                // The book read's request is null unless the slug passes `isCatalogSlug`.
                book.open(next.bookSlug)
            }
        }
    }

    /**
     * Clears the subject, drops every read and stops the poll.
     */
    fun hide() {
        target = null
        // CLOSED tells the poll the panel was dismissed rather than the item changing.
        closeAll(LiveStop.CLOSED)
    }

    /**
     * Only the live poll reacts to foreground changes; detail reads are not told.
     */
    fun foreground(on: Boolean) { live.foreground(on) }

    /**
     * Every detail read gets the reachability change, but the live poll is not notified from here.
     */
    fun onReachability(r: Reachability) {
        station.onReachability(r)
        related.onReachability(r)
        episode.onReachability(r)
        book.onReachability(r)
        chapters.onReachability(r)
    }

    /** Fixture seam — a single fixture lookup forwarded to the episode, chapters and book reads under their op names. */
    fun setFixture(f: ((String, String) -> FixtureAnswer)?) {
        // Turns the two-argument lookup into a one-argument lookup per read by prefixing the op
        // name. For example, episode arg "p/e" calls f("EPISODE_INFO", "p/e"). Passing null clears
        // all three. The station and related reads are never given a fixture.
        episode.fixture = f?.let { fn -> { arg -> fn(EPISODE, arg) } }
        chapters.fixture = f?.let { fn -> { arg -> fn(CHAPTERS, arg) } }
        book.fixture = f?.let { fn -> { arg -> fn(BOOK, arg) } }
    }

    /**
     * The shared teardown for a null subject and for `hide`; only the stop reason differs between
     * them.
     */
    private fun closeAll(reason: LiveStop) {
        station.close(); related.close(); episode.close(); chapters.close(); book.close()
        live.stop(reason)
    }

    companion object {
        /**
         * One tag is shared by all reads; the leg constants below tell them apart in logs and
         * reads.
         */
        private const val TAG = "OcNowPlaying"
        private const val STATION = "STATION_INFO"
        private const val STATION_RELATED = "STATION_RELATED"
        private const val EPISODE = "EPISODE_INFO"
        private const val BOOK = "BOOK_INFO"
        private const val CHAPTERS = "CHAPTERS"

        /**
         * Every read shares the same cache, transport, executors, clock and logger; only the
         * per-leg functions differ.
         */
        fun create(
            cache: ScreenCache,
            transport: SyncTransport,
            io: Executor,
            net: Executor,
            main: Executor,
            schedule: (Long, Runnable) -> () -> Unit,
            nowMs: () -> Long,
            log: (String, String) -> Unit,
        ): NowInfo {
            // Accepts exactly two slash-separated catalog slugs, e.g. "news/ep1" gives ("news",
            // "ep1"). "a/b/c" or a single segment gives null.
            fun episodeArg(arg: String): Pair<String, String>? {
                val parts = arg.split('/')
                return if (parts.size == 2 && isCatalogSlug(parts[0]) && isCatalogSlug(parts[1])) {
                    parts[0] to parts[1]
                } else {
                    null
                }
            }
            // Same two-part split as `episodeArg`, but each part must pass `isChapterId` instead
            // of `isCatalogSlug`.
            fun idPair(arg: String): Pair<String, String>? {
                val parts = arg.split('/')
                return if (parts.size == 2 && isChapterId(parts[0]) && isChapterId(parts[1])) {
                    parts[0] to parts[1]
                } else {
                    null
                }
            }
            // Arguments are positional and must follow the constructor order: station, episode,
            // book, chapters, related. Invalid episode or chapter args key to "episode.invalid" or
            // "chapters.invalid" with a null request. Rows count 1 for station and episode, the
            // chapter count for book, the list size for chapters, and the related entries for the
            // profile.
            return NowInfo(
                DetailRead<StationRecord>(
                    tag = TAG, leg = STATION, cache = cache, transport = transport,
                    parse = { parseStationPage(it, "https://listen.example") },
                    key = { arg -> stationInfoKey(arg) },
                    request = { arg, etag -> stationInfoRequest(arg, etag) },
                    rows = { 1 },
                    io = io, net = net, main = main, nowMs = nowMs, log = log,
                ),
                DetailRead<EpisodeRecord>(
                    tag = TAG, leg = EPISODE, cache = cache, transport = transport,
                    parse = { parseEpisodePage(it, "https://listen.example") },
                    key = { arg -> episodeArg(arg)?.let { (p, e) -> episodeKey(p, e) } ?: "episode.invalid" },
                    request = { arg, etag -> episodeArg(arg)?.let { (p, e) -> episodePageRequest(p, e, etag) } },
                    rows = { 1 },
                    io = io, net = net, main = main, nowMs = nowMs, log = log,
                ),
                DetailRead<BookPage>(
                    tag = TAG, leg = BOOK, cache = cache, transport = transport,
                    parse = { parseBookPage(it, "https://listen.example") },
                    key = { arg -> bookKey(arg) },
                    request = { arg, _ -> if (isCatalogSlug(arg)) bookPageRequest(arg) else null },
                    rows = { it.chapters.size },
                    io = io, net = net, main = main, nowMs = nowMs, log = log,
                ),
                DetailRead<List<EpisodeChapter>>(
                    tag = TAG, leg = CHAPTERS, cache = cache, transport = transport,
                    parse = { parseChapters(it, "https://listen.example") },
                    key = { arg -> idPair(arg)?.let { (p, e) -> chaptersKey(p, e) } ?: "chapters.invalid" },
                    request = { arg, etag -> idPair(arg)?.let { (p, e) -> chaptersRequest(p, e, etag) } },
                    rows = { it.size },
                    io = io, net = net, main = main, nowMs = nowMs, log = log,
                ),
                DetailRead<StationProfileView>(
                    tag = TAG, leg = STATION_RELATED, cache = cache, transport = transport,
                    parse = { parseStationProfile(it, "https://listen.example") },
                    key = { arg -> stationKey(arg, StationLeg.PROFILE) },
                    request = { arg, etag -> if (isStationSlug(arg)) stationProfileRequest(arg, etag) else null },
                    rows = { it.related.size },
                    io = io, net = net, main = main, nowMs = nowMs, log = log,
                ),
                StationLivePoll(transport, net, main, schedule, nowMs, log),
                log,
            )
        }
    }
}

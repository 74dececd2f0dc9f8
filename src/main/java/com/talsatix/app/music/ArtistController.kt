package com.talsatix.app.music

import com.talsatix.app.detail.DetailRead
import com.talsatix.app.detail.DetailState
import com.talsatix.app.detail.DetailUi
import com.talsatix.app.home.ScreenCache
import com.talsatix.shared.catalog.isCatalogSlug
import com.talsatix.shared.music.ArtistPage
import com.talsatix.shared.music.LiveStation
import com.talsatix.shared.music.artistKey
import com.talsatix.shared.music.artistPageRequest
import com.talsatix.shared.music.focusIndex
import com.talsatix.shared.music.parseArtistPage
import com.talsatix.shared.sync.Reachability
import com.talsatix.shared.sync.SyncTransport
import java.util.concurrent.Executor

/**
 * The Artist screen owner.
 *
 * The artist page (artist row + songs) is read through [DetailRead], which owns the screen
 * state. The live stations rail is fetched separately via [ArtistLiveRead], opened once the
 * page is available; it never changes the read's state.
 *
 * When the live answer fails or comes back empty the rail is simply empty ([liveStations]).
 *
 * The `song` focus hint is checked once against the loaded [ArtistPage] and logged.
 */
class ArtistController(
    cache: ScreenCache,
    transport: SyncTransport,
    io: Executor,
    net: Executor,
    main: Executor,
    nowMs: () -> Long,
    private val log: (String, String) -> Unit,
    origin: String = "https://streamsite.example",
) {
    /**
     * DetailRead owns the screen state; this controller only reads ui, and the live leg never
     * writes to it.
     */
    private val read = DetailRead(
        tag = TAG,
        leg = "ARTIST",
        cache = cache,
        transport = transport,
        io = io,
        net = net,
        main = main,
        nowMs = nowMs,
        log = log,
        key = ::artistKey,
        request = { slug, etag -> artistPageRequest(slug, etag) },
        parse = { body -> parseArtistPage(body, origin) },
        // The page's item count is the number of songs.
        rows = { page -> page.songs.size },
    )

    /** The live rail's own leg. */
    private val live = ArtistLiveRead(transport, net, main, nowMs, log, origin)

    /** The read's UI state. */
    val ui: DetailUi<ArtistPage> get() = read.ui

    /** The live rail's stations (empty hides the rail). */
    val liveStations: List<LiveStation> get() = live.stations

    /** The focus hint this session opened with, or null. */
    var focus: String? = null
        private set

    /**
     * Starts true so checkFocus does nothing before the first open.
     */
    private var focusLogged = true
    private var liveOpened = false

    /**
     * Open (or refocus) the Artist screen. [song] is the focus hint — its outcome is logged once.
     */
    fun open(slug: String, song: String?) {
        focus = song
        focusLogged = song == null // no hint → nothing to log
        liveOpened = false
        // Closing before read.open lets checkLive below see the new read's page, not the previous
        // one.
        live.close() // a refocus starts its own live leg
        read.open(slug)
        checkLive() // a page answered from cache starts the live leg immediately
    }

    /** Warm one page; once it lands, warm its live stations too. */
    fun prefetch(slug: String) {
        // Non-catalog slugs warm nothing; the live warm only starts after the page warm delivers a
        // page.
        if (isCatalogSlug(slug)) read.prefetch(slug) { page -> live.prefetch(page.artist.liveKey) }
    }

    fun close() {
        liveOpened = false
        live.close()
        read.close()
    }

    /**
     * Open the live leg at most once per read, as soon as the read has a page.
     */
    fun checkLive() {
        // Once per read: liveOpened is cleared only by open and close, so later page updates never
        // reopen the leg.
        val page = read.ui.value
        if (!liveOpened && page != null) {
            liveOpened = true
            // A missing or unusable live key opens nothing — the rail just stays empty.
            live.open(page.artist.liveKey)
        }
    }

    fun liveTapped(station: LiveStation) = live.tapped(station)

    /** Visibility transition. */
    fun foreground(on: Boolean) = live.foreground(on)

    fun retry() {
        read.retry()
    }

    fun onReachability(r: Reachability) = read.onReachability(r)

    /** Log the focus outcome once, after the read reaches OK. */
    fun checkFocus() {
        // Open with a null song sets focusLogged, so this never logs a hintless session.
        if (focusLogged) return
        val page = read.ui.value
        if (read.ui.state == DetailState.OK && page != null) {
            focusLogged = true
            // A negative focusIndex means the hint is not among the loaded page's songs.
            log(TAG, "focus found=" + (focusIndex(page, focus) >= 0))
        }
    }

    companion object {
        const val TAG = "OcArtist"
    }
}

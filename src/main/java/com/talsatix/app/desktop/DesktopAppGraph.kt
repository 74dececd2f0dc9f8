/*
 * The desktop app graph: the threads, the transport, LocalStore, the connection monitor, the
 * device session and every controller the screens read, each built as its constructor asks.
 */
package com.talsatix.app.desktop

import coil3.ImageLoader
import coil3.PlatformContext
import com.talsatix.app.account.AccountController
import com.talsatix.app.account.DevicesController
import com.talsatix.app.account.PreferencesController
import com.talsatix.app.artwork.CoilLogoCache
import com.talsatix.app.artwork.LogoPrefetcher
import com.talsatix.app.artwork.storeLogoSources
import com.talsatix.app.book.BookController
import com.talsatix.app.browse.BrowseController
import com.talsatix.app.catalog.StationCatalogController
import com.talsatix.app.clip.ClipScheduler
import com.talsatix.app.clip.ClipSeenStore
import com.talsatix.app.clip.ClipStories
import com.talsatix.app.create.CreateController
import com.talsatix.app.create.FilesDraftStore
import com.talsatix.app.create.FolderDraftFiles
import com.talsatix.app.detail.DetailRead
import com.talsatix.app.download.AutoDownloader
import com.talsatix.app.download.DesktopDownloadSlots
import com.talsatix.app.download.DesktopDownloads
import com.talsatix.app.home.CatalogController
import com.talsatix.app.home.StoreHomeSettings
import com.talsatix.app.home.StorePlaceTally
import com.talsatix.app.home.StoreScreenCache
import com.talsatix.app.library.LatestController
import com.talsatix.app.library.NewEpisodeQueue
import com.talsatix.app.library.SavedController
import com.talsatix.app.link.LinkInbox
import com.talsatix.app.music.ArtistController
import com.talsatix.app.music.ChartsController
import com.talsatix.app.nearby.NearbyController
import com.talsatix.app.notify.InboxController
import com.talsatix.app.player.ConflictController
import com.talsatix.app.player.JumpBack
import com.talsatix.app.player.LocalConflictStore
import com.talsatix.app.player.NowInfo
import com.talsatix.app.playback.AutoUpNextController
import com.talsatix.app.playback.RemoteController
import com.talsatix.app.playback.ShowPlayback
import com.talsatix.app.playback.SkipController
import com.talsatix.app.playback.SleepController
import com.talsatix.app.playback.SoundController
import com.talsatix.app.radioguide.RadioGuideController
import com.talsatix.app.rating.SongRatingController
import com.talsatix.app.search.LocalCatalogViews
import com.talsatix.app.search.SearchController
import com.talsatix.app.search.SourceRbFallback
import com.talsatix.app.search.StoreRecent
import com.talsatix.app.show.EpisodeController
import com.talsatix.app.show.ShowController
import com.talsatix.app.show.ShowPrefsStore
import com.talsatix.app.show.StoreEpisodeProgress
import com.talsatix.app.show.showPrefsSettings
import com.talsatix.app.station.StationOpener
import com.talsatix.app.store.ClipsController
import com.talsatix.app.store.LibraryController
import com.talsatix.app.store.LibraryFill
import com.talsatix.app.surf.SurfController
import com.talsatix.app.surf.SurfMemoryStore
import com.talsatix.app.taste.AccountWave
import com.talsatix.app.taste.SignalSender
import com.talsatix.app.taste.StoreTasteSettings
import com.talsatix.app.taste.TasteRepository
import com.talsatix.app.transcript.TranscriptController
import com.talsatix.app.tune.TuneController
import com.talsatix.app.ui.AppGraph
import com.talsatix.app.ui.ConnectionController
import com.talsatix.app.ui.FramePlatform
import com.talsatix.app.ui.HostedStack
import com.talsatix.app.ui.OcToasts
import com.talsatix.shared.auth.DeviceSession
import com.talsatix.shared.auth.SessionState
import com.talsatix.shared.catalog.stations.StationCatalogReader
import com.talsatix.shared.catalog.stations.StationCatalogService
import com.talsatix.shared.clip.ClipPage
import com.talsatix.shared.clip.clipPageRequest
import com.talsatix.shared.clip.parseClipPage
import com.talsatix.shared.collections.CollectionPage
import com.talsatix.shared.collections.CollectionsHub
import com.talsatix.shared.collections.collectionKey
import com.talsatix.shared.collections.collectionRequest
import com.talsatix.shared.collections.collectionsHubRequest
import com.talsatix.shared.collections.parseCollectionPage
import com.talsatix.shared.collections.parseCollectionsHub
import com.talsatix.shared.download.showFetchOf
import com.talsatix.shared.library.stationRecord
import com.talsatix.shared.platform.ocNowMs
import com.talsatix.shared.player.SeekBy
import com.talsatix.shared.show.NewEpisodes
import com.talsatix.shared.sources.FollowedSource
import com.talsatix.shared.sources.isPersonalId
import com.talsatix.shared.sources.radiobrowser.RadioBrowserSource
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.LibraryList
import com.talsatix.shared.store.LocalStore
import com.talsatix.shared.store.StoreClock
import com.talsatix.shared.sync.Reachability
import com.talsatix.shared.sync.SyncAnswer
import com.talsatix.shared.sync.SyncTransport
import com.talsatix.stubs.audio.StandInAudioOutput
import com.talsatix.stubs.location.SettingLocationSource
import com.talsatix.stubs.recorder.StandInRecorder
import com.talsatix.ui.auth.AuthController
import com.talsatix.ui.log.UiLog
import com.talsatix.ui.platform.DeviceSettings
import java.io.File
import java.security.SecureRandom
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import kotlin.random.Random

/**
 * Everything the desktop program runs on, against the server at [origin], keeping its data in
 * [home]. [main] is where Compose state is written (the Swing event thread in the program);
 * [returnUrl] is the sign-in return address ([SignInReturn]), null when there is no receiver.
 */
internal class DesktopAppGraph(
    val origin: String,
    val home: File,
    val main: Executor,
    returnUrl: String?,
) : AppGraph {
    /** Store work: one thread, so LocalStore is never touched from two threads at once. */
    val io: ExecutorService = Executors.newSingleThreadExecutor(daemon("io"))

    /** Blocking network exchanges. */
    val net: ExecutorService = Executors.newCachedThreadPool(daemon("net"))

    private val timer: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor(daemon("timer"))

    /** Runs [task] on [main] after [delayMs]; the returned function cancels it. */
    val schedule: (Long, Runnable) -> () -> Unit = { delayMs, task ->
        val future = timer.schedule({ main.execute(task) }, delayMs.coerceAtLeast(0), TimeUnit.MILLISECONDS)
        val cancel: () -> Unit = { future.cancel(false) }
        cancel
    }

    val nowMs: () -> Long = ::ocNowMs
    private val started = System.nanoTime()
    val clock = StoreClock { (System.nanoTime() - started) / 1_000_000 }
    val log: (String, String) -> Unit = { tag, line -> UiLog.i(tag, line) }
    private fun log1(tag: String): (String) -> Unit = { line -> UiLog.i(tag, line) }

    override val store: LocalStore = LocalStore(File(home, "store"))
    private val storeOf: () -> LocalStore = { store }

    /** Small device settings (view modes, skip lengths, sound, app language, location). */
    val settings: DeviceSettings = DesktopDeviceSettings(File(home, "settings.properties"))

    // The session is made after the transport (it sends through it) but the transport asks it for
    // tokens, hence the late reference.
    private var sessionRef: DeviceSession? = null
    private val monitorRef = arrayOfNulls<DesktopConnectionMonitor>(1)

    // The last exchange's outcome, for the sign-in log line: an HTTP status or "down".
    @Volatile
    private var lastHttp = "-"
    val transport: SyncTransport = HttpSyncTransport(
        origin = origin,
        token = { who -> sessionRef?.token(who) },
        seen = { answer ->
            lastHttp = (answer as? SyncAnswer.Http)?.status?.toString() ?: "down"
            monitorRef[0]?.saw(answer)
        },
    )
    val monitor = DesktopConnectionMonitor(probe = {
        transport.exchange(collectionsHubRequest(null))
    }).also { monitorRef[0] = it }

    val session: DeviceSession = DeviceSession(store, transport, origin, returnUrl, ::unsentChanges).also { sessionRef = it }

    /**
     * The account's library changes not yet sent: the library is kept on this device and nothing
     * sends it, so every favourite and follow counts, less the personal feeds the server lists.
     */
    private fun unsentChanges(who: AccountId): Long =
        LibraryList.entries.sumOf { list -> store.libraryRows(who, list).count { !isPersonalId(it.id) } }.toLong()

    /** The signed-in account, else the device account. */
    override fun playbackAccount(): AccountId =
        (session.state() as? SessionState.SignedIn)?.account?.account ?: AccountId.DEVICE

    private fun signedInAccount(): AccountId? = (session.state() as? SessionState.SignedIn)?.account?.account
    private val reachability: () -> Reachability = { monitor.state.reachability }
    private val online: () -> Boolean = { monitor.state.reachability != Reachability.DOWN }

    val connection = ConnectionController(monitor, main)
    override val links = LinkInbox()
    override val storeExecutor: Executor get() = io
    override val uiExecutor: Executor get() = main

    private val cache = StoreScreenCache(storeOf)
    val homeSettings = StoreHomeSettings(storeOf, ::playbackAccount)
    private val tasteSettings = StoreTasteSettings(storeOf)
    val tastes = TasteRepository(tasteSettings, io, log)
    val signals = SignalSender(transport, io, net, ::playbackAccount, reachability, nowMs, Random.Default, log)
    val surfMemory = SurfMemoryStore(tasteSettings, io, nowMs, log)
    private val wave = AccountWave(transport, io, net, main, ::playbackAccount, reachability, nowMs)

    /** Home, hubs and the surf feed's catalog. */
    val catalog = CatalogController(cache, homeSettings, transport, io, net, main, nowMs, log, origin, surfMemory, tastes)
    val tune = TuneController(tastes, transport, net, main, nowMs, log, wave::put, { w -> catalog.setWave(w.id) }, origin)
    val surf = SurfController(
        cache, homeSettings, transport, io, net, main, nowMs, log, tastes, signals, clock, online, surfMemory,
        origin, ::playbackAccount,
    )

    val toasts = OcToasts()
    val conflicts = ConflictController(LocalConflictStore(storeOf), ::playbackAccount, io, main, log1("OcConflict"))
    val inbox = InboxController(::signedInAccount, transport, net, main, log)

    /** Sign-in and sign-out over [session]; an account change reloads what is kept per account. */
    val auth = AuthController(session, io, main, { lastHttp }, log1("OcAuth"), onAccountChanged = { main.execute(::accountChanged) })

    val accountScreen = AccountController(transport, SwingPhotoSource(), net, main, SecureRandom().let { Random(it.nextLong()) }, auth::refresh, log)
    val devices = DevicesController(::signedInAccount, transport, net, main, nowMs, log)
    val hosted = HostedStack(accountScreen, devices, inbox, links, toasts::show, { platform.AlertsRow() })

    override val stationOpener: StationOpener = StationOpener.create(cache, transport, io, net, main, nowMs, log, origin)
    override val ratings = SongRatingController(::signedInAccount, { !online() }, transport, net, main, log)
    override val skip = SkipController(settings, io, main, log1("OcSkip"))
    override val remote = RemoteController(settings, io, main, log1("OcRemote"))
    private val stationReader = StationCatalogReader()
    private val catalogService = StationCatalogService(transport, File(home, "stations"), stationReader, nowMs, origin)
    override val stationCatalog = StationCatalogController(catalogService, io, net, main, log)
    override val sleep = SleepController(nowMs, schedule, log1("OcSleep"))
    override val sound = SoundController(settings, io, main, log1("OcSound"))
    private val output = StandInAudioOutput(clock::monotonicMs, net)

    /** The player: queue, now state, positions; plays through the stand-in audio output. */
    val playback = DesktopPlayback(
        output, storeOf, ::playbackAccount, io, main, schedule, clock::monotonicMs, skip::lengths, sleep, sound,
        log1("OcPlayback"),
    )
    /** Per-show settings (skips, speed, new episodes). */
    val showPrefs = ShowPrefsStore(store.showPrefsSettings(), ::playbackAccount, io, main)
    /** A show's own settings applied to its episodes as they play: intro and end skips, speed, sound. */
    private val showPlayback = ShowPlayback(
        showPrefs, playback::nowItem, { playback.now?.durationMs }, { playback.now?.playing == true }, playback::positionMs,
        { playback.now?.speed ?: 1f }, playback::setShowSpeed, { ms -> playback.seekTo(ms, SeekBy.SLIDER) },
        { ms, op -> schedule(ms, Runnable(op)) }, log1("OcShowPlayback"),
    ).also {
        it.sound = sound::setShow
        showPrefs.onChanged = it::changed
        playback.showPlayback = it
    }
    override val jumpBack = JumpBack(nowMs, schedule, log1("OcJumpBack"))
    override val nowInfo: NowInfo = NowInfo.create(cache, transport, io, net, main, schedule, nowMs, log)
    override val book = BookController(cache, homeSettings::bookPosition, transport, io, net, main, nowMs, log, origin)
    override val transcripts = TranscriptController(cache, io, main, nowMs, log, origin)
    private val fill = LibraryFill(storeOf, transport, io, net, nowMs, log, origin)
    override val library = LibraryController(storeOf, ::playbackAccount, io, main, fill, log = log).also { lib ->
        // Rows a fill left while the server was down are asked for again once it answers.
        monitor.addListener { if (it.reachability == Reachability.ONLINE) lib.invalidate() }
        playback.onRecorded = lib::invalidate
    }
    override val saved = SavedController(storeOf, ::playbackAccount, io, main, log1("OcSaved"))
    /** The account's personal feeds on the server: Latest's and automatic downloads' page reads. */
    private val followed = FollowedSource(transport, storeOf, ::playbackAccount, origin)
    override val latest = LatestController(
        storeOf, ::playbackAccount, io, main, net, showFetchOf(transport, origin), { !online() }, log1("OcLatest"),
        followed = followed, desktop = true,
    )
    override val autoUpNext = AutoUpNextController(
        storeOf, ::playbackAccount, io, playback, latest::cacheAndPins, { id -> showPrefs.readNow(id).newEpisodes }, online,
        nowMs, log1("OcUpNext"), { ms, op -> schedule(ms, Runnable(op)) }, latest::markPlayed,
    ).also {
        playback.autoUpNext = it
        latest.onCacheWritten = { it.refresh("latest") }
    }

    /** New episodes of followed shows set to the top of Up Next, from each Latest read. */
    private val newEpisodes = NewEpisodeQueue(
        storeOf, io, playback, { id -> showPrefs.readNow(id).newEpisodes },
        { acct, id -> latest.cachedPlayableIds(acct, id).orEmpty() }, log1("OcQueueNew"),
    ).also { queue -> latest.onPages = { acct, pages -> queue.onShowPages(acct, pages) } }

    /** Media keys: play/pause, stop, next/previous as the remote setting says. */
    val playbackKeys = DesktopPlaybackKeys(playback, remote, storedStations(storeOf, ::playbackAccount, origin))

    /** The recorder: live stations and scheduled guide shows, recorded under [home]. */
    val recorder = StandInRecorder(File(home, "recordings"), net, main, schedule, nowMs, log = log1("OcRecord"))

    /** Download transfers: one thread, stopped by [close]. */
    private val downloadsExecutor: ExecutorService = Executors.newSingleThreadExecutor(daemon("downloads"))

    /** Downloaded episodes and chapters, kept under [home]. */
    val downloads = DesktopDownloads(
        storeOf, ::playbackAccount, home, downloadsExecutor, main,
        { playback.nowItem()?.id }, toasts::show, log1("OcDownloads"),
    )

    /** Automatic downloads of followed shows' new episodes, handed to [downloads]. */
    val autoDownloads = AutoDownloader(
        storeOf, ::playbackAccount, io, main, net, downloads, showFetchOf(transport, origin), { !online() },
        log1("OcAutoDownload"), followed = followed,
    ).also { auto -> playback.onHeard = { item -> auto.onHeard(item.id) } }
    val downloadSlots = DesktopDownloadSlots(downloads) { autoDownloads }

    /** The offline catalog's stations for search, nearby, genre and country pages. */
    private val localViews = LocalCatalogViews(stationReader)

    /** Search, with the offline catalog's rows and the station directory where the catalog has none. */
    override val search = SearchController(
        transport, StoreRecent(storeOf), io, net, main, schedule, reachability, nowMs, log, origin,
        localViews.search,
        SourceRbFallback(RadioBrowserSource(origin), stationReader) { s ->
            library.toggle(LibraryList.FAVOURITE_STATION, stationRecord(s.toCatalogStation()), null, true)
        },
    )

    /** Search's local hits: bookmark notes and cached transcripts of the episodes kept here. */
    val localSearch = DesktopLocalSearch(storeOf, ::playbackAccount, cache, io, main, origin)

    /** The location fix, from the location stand-in. */
    val location = SettingLocationSource()
    override val nearby = NearbyController(
        cache, settings, location, transport, io, net, main, nowMs, log, origin,
        places = StorePlaceTally(storeOf, nowMs), localNearby = localViews.nearby,
    )
    override val browse = BrowseController(cache, transport, io, net, main, nowMs, log, origin, localViews.country, localViews.genre)
    override val show = ShowController(cache, transport, io, net, main, nowMs, log, origin, StoreEpisodeProgress(store, ::playbackAccount))
    override val episode = EpisodeController(cache, transport, io, net, main, nowMs, log, origin)
    override val artist = ArtistController(cache, transport, io, net, main, nowMs, log, origin)
    override val charts = ChartsController(cache, transport, io, net, main, nowMs, log, origin)
    override val radioGuide = RadioGuideController(cache, transport, io, net, main, nowMs, log, origin)
    override val collectionsHub: DetailRead<CollectionsHub> = DetailRead(
        "OcCollections", "COLLECTIONS", cache, transport, io, net, main, nowMs, log,
        { "collections" }, { _, etag -> collectionsHubRequest(etag) }, { parseCollectionsHub(it, origin) }, { it.cards.size },
    )
    override val collection: DetailRead<CollectionPage> = DetailRead(
        "OcCollection", "COLLECTION", cache, transport, io, net, main, nowMs, log,
        ::collectionKey, ::collectionRequest, { parseCollectionPage(it, origin) }, { it.items.size },
    )
    override val clip: DetailRead<ClipPage> = DetailRead(
        "OcClip", "CLIP", cache, transport, io, net, main, nowMs, log,
        { code -> "clip:$code" }, ::clipPageRequest, { parseClipPage(it, origin) }, { 1 },
    )

    /** Clips this device has heard: the Home rings put them behind the unheard ones. */
    val clipSeen = ClipSeenStore(settings, io, main, log1("OcClipSeen")).also { it.load() }

    /**
     * The clip stories the Home rings and the library's clips open, playing through the player's
     * audio output; main playback pauses under a clip and resumes after it.
     */
    val stories = ClipStories(
        { DesktopClipAudio(output, schedule, main) },
        clip::open, { code -> clip.prefetch(code) }, clip::close, { clip.ui }, clipSeen::mark, links::offerStart,
        ClipScheduler { delayMs, action -> schedule(delayMs, Runnable(action)) }, log1("OcClips"),
    ).also { it.main = DesktopClipMain(playback) }

    /** The library's Clips segment: the signed-in account's saved clips. */
    val clips = ClipsController(storeOf, ::playbackAccount, transport, io, net, main, nowMs, reachability, "*", origin, log)

    /** The site pages shown in the app, loaded through the app-web session. */
    val pages = DesktopPages(origin, transport, ::signedInAccount, net, main, schedule, nowMs)

    override val platform: DesktopFramePlatform = DesktopFramePlatform(
        tune, surf, tastes, signals,
        toasts = toasts,
        schedule = schedule,
        monotonic = clock::monotonicMs,
        inbox = inbox,
        conflicts = conflicts,
        hosted = hosted,
        stories = stories,
        clipRead = clip,
        auto = { autoDownloads },
        create = { create },
        pages = pages,
    )

    override val preferences = PreferencesController(::signedInAccount, transport, net, main, log)

    /** The Create screen's station submissions; drafts are kept under [home]. */
    override val create = CreateController(
        FilesDraftStore(FolderDraftFiles(File(home, "create"))), transport, io, net, main,
        { ms, op -> schedule(ms, Runnable(op)) }, SecureRandom().let { Random(it.nextLong()) }, log,
    )

    /**
     * Starts what runs at launch: the connection probe, the session refresh, the library read, the
     * offline catalog, the foreground auto-download check, Home.
     */
    fun start() {
        monitor.start()
        pages.session.start()
        auth.refresh()
        library.invalidate()
        stationCatalog.onStart()
        io.execute { if (!downloads.resume()) downloads.refresh() }
        autoUpNext.refresh("start")
        autoDownloads.onForeground()
        main.execute(catalog::open)
    }

    /** Once a day: offline copies of the logos of favourite, recent, Home and nearby stations. */
    fun prefetchLogos(loader: ImageLoader) = net.execute {
        val cache = CoilLogoCache(loader, PlatformContext.INSTANCE)
        LogoPrefetcher(
            cache::cached, cache::fetch, nowMs, { settings.get("logos.prefetched_at")?.toLongOrNull() },
            { settings.put("logos.prefetched_at", it.toString()) }, origin,
        ).run(storeLogoSources(store, stationReader, { catalog.state }, { null }, ::playbackAccount))
    }

    /** A show followed or unfollowed: its automatic downloads and its new-episode snapshot follow. */
    fun followChanged(podcastId: String, slug: String, on: Boolean) {
        autoDownloads.onFollow(podcastId, slug, on)
        newEpisodes.onFollow(playbackAccount(), podcastId, on)
    }

    /** A show's "new episodes" setting changed from [old] to [now]. */
    fun newEpisodesChanged(podcastId: String, old: NewEpisodes, now: NewEpisodes) =
        newEpisodes.onSetting(playbackAccount(), podcastId, old, now)

    /** After a sign-in or sign-out: per-account lists are read again for the new account. */
    private fun accountChanged() {
        library.invalidate()
        saved.reload()
        latest.reload()
        autoDownloads.reload()
        playback.accountChanged()
        autoUpNext.refresh("account")
        ratings.onAccountChanged()
    }

    /** Stops the background threads; store writes already handed to [io] are finished first. */
    fun close() {
        timer.shutdownNow()
        net.shutdownNow()
        downloadsExecutor.shutdownNow()
        io.shutdown()
        io.awaitTermination(5, TimeUnit.SECONDS)
    }

    private companion object {
        fun daemon(name: String) = java.util.concurrent.ThreadFactory { r -> Thread(r, name).apply { isDaemon = true } }
    }
}

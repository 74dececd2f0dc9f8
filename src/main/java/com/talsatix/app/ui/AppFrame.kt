/*
 * Builds the app's root frame: it holds the navigation frame, the player-layer flags, the open
 * player sheet, the search scope and the reveal progress as Compose state, and wraps playback,
 * station opening, sharing and deep links in callbacks that write to that state. `AppFrame`
 * creates all of it and passes it down through `appFrameContent` and `AppFrameBoxContent`, which
 * pick a layout class and chrome from the window size. From there the data goes to the scaffold
 * (`topBar`, `bottomChrome`, `FrameContent` → `EntryContent` → `ScreenContent`) and to the
 * overlays (sliding Now Playing, player sheets, More, toasts, conflict prompt). The small
 * read/write helpers are the shared setters for those state holders. Order matters in `AppFrame`:
 * the player-release effect sits above the clip and surf takeovers, which return early, so
 * everything after them exists only while no takeover is shown.
 */
package com.talsatix.app.ui

import com.talsatix.shared.video.VideoState
import com.talsatix.app.player.videoState
import com.talsatix.shared.player.EnqueueResult
import com.talsatix.ui.platform.LocalSiteOpener
import com.talsatix.shared.layout.layoutClass
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.material3.Text
import androidx.compose.animation.core.animate
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsBottomHeight
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.talsatix.app.account.PreferencesScreen
import com.talsatix.app.book.BookScreen
import com.talsatix.app.book.bookFavourite
import com.talsatix.app.browse.AudiobookHubScreen
import com.talsatix.app.browse.CountryScreen
import com.talsatix.app.browse.GenreScreen
import com.talsatix.app.browse.GenresScreen
import com.talsatix.app.browse.LocationsScreen
import com.talsatix.app.browse.NearbyScreen
import com.talsatix.app.browse.NetworkScreen
import com.talsatix.app.browse.PodcastHubScreen
import com.talsatix.app.browse.RadioScreen
import com.talsatix.app.clip.ClipScreen
import com.talsatix.app.collections.CollectionScreen
import com.talsatix.app.collections.CollectionsScreen
import com.talsatix.app.create.CreateScreen
import com.talsatix.app.home.CatalogController
import com.talsatix.app.home.HomeScreen
import com.talsatix.app.library.LibraryScreen
import com.talsatix.app.music.ArtistScreen
import com.talsatix.app.music.ChartsScreen
import com.talsatix.app.player.CloseVia
import com.talsatix.app.player.MiniBar
import com.talsatix.app.player.NowInfo
import com.talsatix.app.player.NowLayout
import com.talsatix.app.player.NowPlayingScreen
import com.talsatix.app.player.NowShare
import com.talsatix.app.player.PlayerParts
import com.talsatix.app.player.PlayerSheet
import com.talsatix.app.player.PlayerSheets
import com.talsatix.app.player.VideoPresentation
import com.talsatix.app.player.VideoSessionHost
import com.talsatix.app.player.nowShareUrl
import com.talsatix.app.player.videoContentRect
import com.talsatix.app.radioguide.RadioGuideScreen
import com.talsatix.app.rating.LocalSongRating
import com.talsatix.app.rating.RatingNotice
import com.talsatix.app.rating.SongRatingUi
import com.talsatix.app.search.ResultsScreen
import com.talsatix.app.search.SearchScreen
import com.talsatix.app.show.EpisodeScreen
import com.talsatix.app.show.ShowScreen
import com.talsatix.app.show.StoreEpisodeProgress
import com.talsatix.app.station.LocalStationOpen
import com.talsatix.app.station.LocalSuggestStation
import com.talsatix.app.station.OpenHost
import com.talsatix.app.station.StationOpener
import com.talsatix.app.station.rememberOpeningFeedback
import com.talsatix.app.store.LibraryController
import com.talsatix.app.theme.LocalOpeningSlug
import com.talsatix.app.theme.LocalReducedMotion
import com.talsatix.app.theme.ocTestId
import com.talsatix.app.theme.ocTestIdRoot
import com.talsatix.app.transcript.TranscriptScreen
import com.talsatix.shared.account.resolveAvatar
import com.talsatix.shared.auth.SessionState
import com.talsatix.shared.auth.SignedInAccount
import com.talsatix.shared.catalog.CatalogStation
import com.talsatix.shared.catalog.firstName
import com.talsatix.shared.layout.FrameChrome
import com.talsatix.shared.layout.LayoutClass
import com.talsatix.shared.layout.NavChrome
import com.talsatix.shared.layout.PlayerChrome
import com.talsatix.shared.nav.NavState
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.nav.SiteSection
import com.talsatix.shared.nav.Tab
import com.talsatix.shared.nav.kindOf
import com.talsatix.shared.notify.badgeLabel
import com.talsatix.shared.player.GoToTarget
import com.talsatix.shared.player.NowState
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.PlaybackPort
import com.talsatix.shared.player.QueueWhere
import com.talsatix.shared.search.SearchTab
import com.talsatix.shared.sources.radiobrowser.RbStation
import com.talsatix.shared.station.OpenPhase
import com.talsatix.shared.station.Opening
import com.talsatix.shared.station.StationHint
import com.talsatix.shared.store.PositionKey
import com.talsatix.shared.sync.ConnectionState
import com.talsatix.shared.sync.Reachability
import com.talsatix.shared.taste.PickKind
import com.talsatix.ui.auth.AuthUi
import com.talsatix.ui.log.UiLog
import com.talsatix.ui.platform.LocalOcBack
import com.talsatix.ui.platform.SiteOpener
import com.talsatix.ui.playback.LocalPlayback
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString
import kotlin.Lazy
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Root composable of the app. The clip and surf takeovers return early, so everything below them
 * is only in composition while neither takeover is shown; the player release effect comes before
 * them.
 */
@Composable
fun AppFrame(
    app: AppGraph,
    ui: AuthUi,
    actions: YouActions,
    connection: ConnectionState,
    library: LibraryController,
    catalog: CatalogController,
) {
    // The callback hands each NavState it receives to retainEntryPages, which passes that state's
    // entry keys to the platform's retainPages.
    val frame = rememberFrameNav { retainEntryPages(app, it) }
    // "More" over-menu, kept across configuration changes.
    val moreOpen = rememberSaveable { mutableStateOf(false) }
    // Whether the player layer is present at all.
    val npOpen = rememberSaveable { mutableStateOf(false) }
    // A one-slot plain array rather than snapshot state, remembered so the same array lives across
    // recompositions. AppFrameBoxContent writes slot 0 during composition, and the station-opening
    // host reads it when it decides whether to open the player layer. Writing it never triggers a
    // recomposition.
    val expandedFrame = remember { BooleanArray(1) }
    val platform = app.platform
    // May be null; every use below checks for a client before calling it.
    val playbackNow = LocalPlayback.current
    // Starts a station from the outermost frame so it keeps playing across tab switches.
    val openStationNow = rememberUpdatedState { name: String, station: CatalogStation?, hint: StationHint? ->
        openStationVia(playbackNow, app, expandedFrame, npOpen, platform, name, station, hint)
    }
    // Reads openStationNow.value at call time, so a lambda captured by an older screen still
    // reaches the current playback client and platform. Passes no hint.
    val openStation = { name: String, station: CatalogStation? -> openStationKnown(openStationNow, name, station) }
    // Same entry point with a hint and no known catalog station.
    val openStationHinted = { name: String, hint: StationHint? -> openStationWithHint(openStationNow, name, hint) }
    // The one path every surface routes a screen tap through.
    val push = { screen: Screen -> routeScreen(openStationHinted, frame, screen) }
    // Pops through the frame itself, not through a NavState value computed here.
    val goBack: () -> Unit = { frame.back() }
    // Search scope, shared between the hub and the full search page.
    val searchScope = rememberSaveable { mutableStateOf(SearchTab.ALL) }
    // Goes to the state the nav computes for the section, and resets the search scope to ALL when
    // the section is Search.
    val openSection = { section: SiteSection -> openSiteSection(frame, searchScope, section) }
    // Tab taps go straight to the frame; callers such as the rail and the tab bar reset the search
    // scope before calling this.
    val onTab = { tab: Tab -> frame.tap(tab) }
    // Bumped on a hub search tap; the search field watches it to take focus.
    val searchFocus = remember { mutableIntStateOf(0) }
    // Sets the scope, switches to the SEARCH tab, then increments the focus counter. The counter
    // moves even when the search tab is already showing, so a second tap refocuses the field (for
    // example 3 becomes 4).
    val hubSearch: (SearchTab) -> Unit = { tab -> openSearchTab(onTab, searchScope, searchFocus, tab) }
    // Back pops the frame while there is somewhere to go back to.
    val previous = frame.nav.back()
    // The computed back state is only tested for null here; the handler is disabled on a root with
    // nothing to return to.
    LocalOcBack.current.Handler(previous != null) { goBack() }
    // The keyboard counts as visible when the IME's bottom inset is more than 0 px; bottomChrome
    // uses this to hide chrome on a Page.
    val imeVisible = WindowInsets.ime.getBottom(LocalDensity.current) > 0
    // Only the SignedIn session variant counts; a null session or any other variant is signed out.
    val signedIn = ui.session is SessionState.SignedIn
    // Runs on first composition and again each time the signed-in flag flips.
    LaunchedEffect(signedIn) { platform.onSession(signedIn) }
    // Account id when signed in, otherwise the session state's class name.
    val sessionKey = (ui.session as? SessionState.SignedIn)?.account?.account
        ?: ui.session?.let { it::class.simpleName }
    // Null while signed out, so the logging effect below records "none" and the bell shows no
    // badge.
    val bellLabel = if (signedIn) badgeLabel(platform.unread) else null
    // Keyed on the label, so it logs once per label change, not on every recomposition.
    LaunchedEffect(bellLabel) {
        UiLog.i("OcInbox", "badge label=${bellLabel ?: "none"}")
    }
    val ratings = app.ratings
    // Rebuilt only when the ratings source or the actions object changes, so providers below keep
    // the same instance.
    val ratingUi = remember(ratings, actions) { SongRatingUi(ratings, actions.signIn) }
    // The sequence number, not the notice itself, keys the effect, so the same notice raised twice
    // still produces a second toast.
    val ratingNotice = ratings.noticeSeq
    // Rating notices surface as toasts.
    LaunchedEffect(ratingNotice) {
        // Maps each notice to a string key; a null notice maps to no key.
        val key = when (ratings.notice) {
            RatingNotice.NOT_YET -> OcStr.rating_not_yet
            RatingNotice.LIMITED -> OcStr.rating_limited
            RatingNotice.FAILED -> OcStr.rating_failed
            null -> null
        }
        // Nothing is shown when the sequence is 0 or below, even if a notice is set.
        if (key != null && ratings.noticeSeq > 0) platform.toast(key)
    }
    // A tune request with a wave slug either switches the wave inside an open Surf screen or
    // pushes Surf.
    platform.TuneHost { slug -> surfWave(frame, platform, catalog, push, slug) }

    // Used as the key for the release effect and the account effect below.
    val client: PlaybackPort? = playbackNow
    // Release the player when this frame leaves composition or the client changes. Placed above
    // the takeovers, so opening one keeps main playback (the clip viewer holds and resumes it).
    DisposableEffect(client) {
        // Runs for the client captured when the effect started, both when the frame leaves
        // composition and when a new client replaces it.
        onDispose {
            // Video resources are released only when there is no client or the client has no
            // current item.
            if (client == null || client.nowItem() == null) {
                platform.releaseVideoResources()
            }
            // Stops the old client and closes the player window in every case, after any video
            // release.
            client?.stop()
            platform.closePlayerWindow()
        }
    }

    // Clip viewer takeover: a full-screen layer with the sheet host on top.
    val frameNav = frame.nav.current
    // Non-null only when the current entry is a Clip screen.
    val clipScreen = frameNav as? Screen.Clip
    // Both conditions are needed; a Clip entry with the viewer closed falls through and is drawn
    // as an ordinary ClipScreen page in ScreenContent.
    if (clipScreen != null && platform.clipViewerOpen) {
        // Read so the clip layer can be hidden from accessibility while any sheet is over it.
        val sheets = LocalSheetHost.current
        Box(Modifier.fillMaxSize().ocTestIdRoot(), contentAlignment = Alignment.TopStart) {
            // hide the clip layer from accessibility while a sheet is shown over it
            Box(
                Modifier.fillMaxSize().then(
                    if (sheets.shown) Modifier.clearAndSetSemantics { } else Modifier
                ),
            ) {
                // The viewer's target callback: when the viewer was opened from home, the frame
                // goes back first, so the clip page is popped; then the target is pushed if it is
                // not null.
                platform.ClipViewer(clipScreen.code) { screen -> handleTarget(platform, goBack, push, screen) }
            }
            // Composed after the clip layer so sheets sit above it.
            OcSheetHost()
        }
        // Everything after this point leaves composition while the viewer is shown, including the
        // account effect, the focus effect and the remembered sheet and reveal state.
        return
    }

    // Surf takeover: same sheet-host layering as the clip viewer above.
    if (frame.nav.current == Screen.Surf) {
        // Read so the surf layer can be hidden from accessibility while a sheet is shown.
        val sheets = LocalSheetHost.current
        // Same layering as the clip takeover: the content box first, the sheet host above it.
        Box(Modifier.fillMaxSize().ocTestIdRoot(), contentAlignment = Alignment.TopStart) {
            // Semantics are cleared only while a sheet is shown, so the sheet alone is read out.
            Box(
                Modifier.fillMaxSize().then(
                    if (sheets.shown) Modifier.clearAndSetSemantics { } else Modifier
                ),
            ) {
                // The callbacks, in order: go back, open a tune with the "SURF" source, and leave
                // the surf with the full player open. Going back first means the next composition
                // reaches the main frame with npOpen already true.
                platform.Surf(
                    catalog,
                    { goBack() },
                    { name: String -> openSurfTune(platform, catalog, name) },
                    // leave the surf and open the full player
                    { goBack(); npOpen.value = true },
                )
            }
            // Composed after the surf layer so sheets draw above it.
            OcSheetHost()
        }
        // As with the clip viewer, nothing below is composed while Surf is current.
        return
    }

    // Runs on first composition and whenever the account key or the client changes. Because it
    // sits below the takeovers, it also runs again when a takeover closes.
    LaunchedEffect(sessionKey, client) {
        client?.accountChanged()
    }

    // The open player sheet, or null for none; saved across configuration changes.
    val sheet = rememberSaveable { mutableStateOf<PlayerSheet?>(null) }
    // Captured here so the effect below can clear focus without reading the local inside a
    // coroutine.
    val focusManager = LocalFocusManager.current
    // drop any field focus once the player layer or a sheet takes over
    LaunchedEffect(npOpen.value, sheet.value) {
        // Forced, so a text field under the player or a sheet stops holding focus even when it
        // would resist.
        if (npOpen.value || sheet.value != null) focusManager.clearFocus(force = true)
    }
    // Player layer reveal progress, 0 (hidden) to 1 (shown).
    val reveal = remember { mutableFloatStateOf(if (npOpen.value) 1f else 0f) }
    // Y of the mini bar's top in root pixels, written by publishBarTop. It stays 0 until the bar
    // is measured, and applyRevealGraphics then falls back to the root height.
    val barTopPx = remember { mutableFloatStateOf(0f) }
    // The running reveal animation, so a drag can cancel it before moving the reveal by hand.
    val revealJob = remember { mutableStateOf<Job?>(null) }
    // True while any part of the layer is revealed, so the slide layer stays composed during its
    // closing animation after npOpen has become false. derivedStateOf means readers recompose only
    // when the boolean flips, not on every frame of the reveal.
    val layerShown = remember { derivedStateOf { reveal.floatValue > 0f } }
    // Null when there is no client.
    val now = client?.now
    val opener = app.stationOpener
    // The first callback stops the client. The second closes the player layer only when the client
    // has no current item.
    val feedback = rememberOpeningFeedback(
        opener,
        now,
        { client?.stop() },
        {
            // nothing left to play: the player layer closes with the opening
            if (client?.nowItem() == null) npOpen.value = false
        },
    )
    val opening = feedback.opening
    val phase = feedback.phase
    // What the mini bar, Now Playing and the expanded pane draw; it comes from the opening
    // feedback, not from client.now directly.
    val shown: NowState? = feedback.shown
    // Passed to Now Playing as the provisional flag of the opening it shows.
    val provisional = feedback.provisional
    // Provided to screens and Now Playing through LocalReducedMotion, and passed to the bottom
    // chrome's drag settle.
    val reduced = platform.reducedMotion()
    // Assembled lazily, once per app.
    val playerParts = remember(app) {
        // Lazy, so PlayerParts is built on the first .value read, in NowPlayingSlot or when
        // PlayerSheets composes, not when the frame composes. Remembered per app graph, so one
        // instance serves both.
        lazy {
            // The pick callback forwards kind, id and optional genre to the platform; time comes
            // from the platform's monotonic clock.
            PlayerParts(
                app.skip,
                app.sleep,
                app.sound,
                app.jumpBack,
                app.nowInfo,
                app.book,
                app.transcripts,
                app.library,
                app.saved,
                { kind: PickKind, first: String, second: String? -> pickItem(platform, kind, first, second) },
                platform::monotonicMs,
            )
        }
    }
    // Supplies the share slot used by shareNow and the item menu host.
    val detailSlots = LocalDetailSlots.current
    // The enqueue callback is null when there is no client, so the item menu gets no way to queue.
    val itemMenuHost = rememberItemMenuHost(
        library,
        detailSlots,
        client?.let { source ->
            { item: PlayableItem, place: QueueWhere, done: (EnqueueResult) -> Unit -> enqueueItem(source, item, place, done) }
        },
    )
    // Rebuilt only when the detail slots change; the first lambda computes the share URL, the
    // second shares it.
    val nowShare = remember(detailSlots) {
        NowShare({ item, station -> nowShareUrlOf(item, station) }) { item, station -> shareNow(detailSlots, item, station) }
    }
    // The retry and stop actions of the opening feedback are handed to Now Playing's retry and
    // cancel buttons.
    val retryOpening = feedback.retry
    val stopOpening = feedback.stop
    // Logs the open flag with the kind of what is playing, or NONE when nothing is.
    LaunchedEffect(npOpen.value, now?.kind) {
        UiLog.i("OcNowPlaying", "open=${npOpen.value} kind=${now?.kind?.name ?: "NONE"}")
    }
    // Logs every sheet change, including closing to NONE.
    LaunchedEffect(sheet.value) {
        UiLog.i("OcNowPlaying", "sheet=${sheet.value?.name ?: "NONE"}")
    }
    // A drag close sets reveal to 0 at once, since the drag has already moved the layer. Other
    // close paths leave reveal alone for the reveal effect in AppFrameBoxContent, which runs when
    // npOpen changes.
    val close = { via: CloseVia -> closeNowPlaying(reveal, npOpen, via) }
    // Closes the sheet and the player, then pushes the target's screen.
    val openTarget = { target: GoToTarget, name: String -> goToNowTarget(push, sheet, npOpen, target, name) }
    // Enabled only while the player layer is open; it closes the layer with CloseVia.BACK.
    LocalOcBack.current.Handler(npOpen.value) { close(CloseVia.BACK) }

    // A pending deep link closes the player and sheets, then routes its screen.
    val linkRequest = app.links.pending
    // Keyed on the pending request; a null request does nothing.
    LaunchedEffect(linkRequest) {
        val request = linkRequest ?: return@LaunchedEffect
        // The request is consumed before any routing.
        app.links.consume(request)
        // The sheet, player and More menu are all cleared first so the linked destination is not
        // covered.
        sheet.value = null
        npOpen.value = false
        moreOpen.value = false
        val linked = request.screen
        // A station link starts playback and adds no page.
        if (linked is Screen.PlayStation) {
            openStationHinted(linked.slug, linked.hint)
            return@LaunchedEffect
        }
        // Up Next opens the queue sheet. The write wins over the null set above, while the player
        // layer stays closed.
        if (linked == Screen.UpNext) {
            sheet.value = PlayerSheet.QUEUE
            return@LaunchedEffect
        }
        // The nav state computes where the link leads; an unchanged state means nothing is
        // navigated or logged.
        val next = frame.nav.openLink(linked)
        if (next != frame.nav) {
            UiLog.i("OcNav", "link kind=${kindOf(request.screen)} depth=${next.depth}")
            frame.go(next)
        }
    }
    // Also passed down to the bottom chrome, Now Playing and the info effects.
    val nowInfo = app.nowInfo
    // Tells the now-playing info about every reachability change, including the first value.
    LaunchedEffect(connection.reachability) {
        nowInfo.onReachability(connection.reachability)
    }
    // Read outside VideoSessionHost and handed down to AppFrameBoxContent.
    val sheetHost = LocalSheetHost.current
    // The whole main frame, its chrome and overlays, sits inside the video session host.
    VideoSessionHost(platform.videoSession, platform.videoResolver) {
        appFrameContent(
            itemMenuHost,
            library,
            client,
            shown,
            frame,
            npOpen,
            reduced,
            platform,
            expandedFrame,
            nowInfo,
            opener,
            sheetHost,
            barTopPx,
            reveal,
            ratingUi,
            openTarget,
            close,
            sheet,
            opening,
            phase,
            provisional,
            retryOpening,
            stopOpening,
            nowShare,
            playerParts,
            openStationHinted,
            signedIn,
            moreOpen,
            push,
            searchScope,
            onTab,
            ui,
            connection,
            goBack,
            searchFocus,
            imeVisible,
            app,
            revealJob,
            openStation,
            actions,
            catalog,
            hubSearch,
            openSection,
            layerShown,
        )
    }
}

/**
 * "Sonando ahora": monta [NowPlayingScreen] con las lambdas que se recuerdan
 * entre recomposiciones.
 */
@Composable
private fun NowPlayingSlot(
    player: PlaybackPort,
    state: NowState,
    info: NowInfo,
    onGoTo: (GoToTarget, fromTab: Any?) -> Unit,
    onBack: (fromTab: Any?) -> Unit,
    sheet: MutableState<PlayerSheet?>,
    opening: Opening?,
    openingPhase: OpenPhase,
    openingProvisional: Boolean,
    onRetryOpening: () -> Unit,
    onCancelOpening: () -> Unit,
    share: NowShare,
    platform: FramePlatform,
    layout: NowLayout,
    playerTab: MutableState<Boolean>,
    closeDistance: Float,
    playerParts: Lazy<PlayerParts>,
    openStationFromHint: (String, StationHint) -> Unit,
) {
    // Reading the lazy here builds PlayerParts the first time Now Playing composes.
    val parts = playerParts.value
    // Tells Now Playing a sheet is over it.
    val shield = sheet.value != null
    // The remembered lambdas keep the same instances across recompositions while their inputs stay
    // the same. This one fixes fromTab to null.
    val onGoToRemembered = remember(onGoTo) {
        { t: GoToTarget -> onGoTo(t, null) }
    }
    val onStationOpenRemembered = remember {
        { slug: String, hint: StationHint -> openStationFromHint(slug, hint) }
    }
    // Keyed on the sheet holder, so it stays valid while the same MutableState is passed.
    val onSheetRemembered = remember(sheet) {
        { s: PlayerSheet -> sheet.value = s }
    }
    // A bound reference to the platform's openPlayer, renewed only when the platform changes.
    val onOpenPlayerRemembered = remember(platform) { platform::openPlayer }
    // Sets the playerTab flag owned by AppFrameBoxContent to true.
    val onOpenTabRemembered = remember(playerTab) {
        { playerTab.value = true }
    }
    NowPlayingScreen(
        player = player,
        parts = parts,
        state = state,
        info = info,
        sheetOpen = shield,
        onGoTo = onGoToRemembered,
        onOpenStationFromHint = onStationOpenRemembered,
        onBack = onBack,
        onSheet = onSheetRemembered,
        opening = opening,
        openingPhase = openingPhase,
        openingProvisional = openingProvisional,
        onRetryOpening = onRetryOpening,
        onCancelOpening = onCancelOpening,
        share = share,
        onOpenPlayer = onOpenPlayerRemembered,
        layout = layout,
        onOpenTab = onOpenTabRemembered,
        closeDistance = closeDistance,
    )
}

/**
 * Envuelve el reproductor con sus proveedores —rating y reduced motion— y lo
 * muestra sólo cuando hay reproductor y estado.
 */
@Composable
private fun NowPlayingHost(
    player: PlaybackPort?,
    state: NowState?,
    rating: SongRatingUi,
    reducedMotion: Boolean,
    info: NowInfo,
    onGoTo: (GoToTarget, fromTab: Any?) -> Unit,
    onBack: (fromTab: Any?) -> Unit,
    sheet: MutableState<PlayerSheet?>,
    opening: Opening?,
    openingPhase: OpenPhase,
    openingProvisional: Boolean,
    onRetryOpening: () -> Unit,
    onCancelOpening: () -> Unit,
    share: NowShare,
    platform: FramePlatform,
    playerTab: MutableState<Boolean>,
    playerParts: Lazy<PlayerParts>,
    openStationFromHint: (String, StationHint) -> Unit,
    layout: NowLayout,
    closeDistance: Float,
) {
    // Sin reproductor o sin estado no hay nada que mostrar.
    if (player == null || state == null) return
    // The providers wrap the whole screen, so everything under it reads the same rating and
    // reduced-motion values, and its text and icons the colour on the screen's background.
    CompositionLocalProvider(
        LocalSongRating provides rating,
        LocalReducedMotion provides reducedMotion,
        LocalContentColor provides MaterialTheme.colorScheme.onBackground,
    ) {
        // Arguments go in the same order as NowPlayingSlot's parameters, so reordering either side
        // must be done together.
        NowPlayingSlot(
            player,
            state,
            info,
            onGoTo,
            onBack,
            sheet,
            opening,
            openingPhase,
            openingProvisional,
            onRetryOpening,
            onCancelOpening,
            share,
            platform,
            layout,
            playerTab,
            closeDistance,
            playerParts,
            openStationFromHint,
        )
    }
}

/** Semántica vacía: con `clearAndSetSemantics` oculta el nodo a la accesibilidad. */
private val NoSemantics: SemanticsPropertyReceiver.() -> Unit = {}

/**
 * Riel de navegación: al tocar una pestaña puede salir de "Sonando ahora", y la
 * búsqueda siempre se abre en [SearchTab.ALL].
 */
@Composable
private fun FrameNavRail(
    frame: FrameNav,
    npOpen: MutableState<Boolean>,
    searchScope: MutableState<SearchTab>,
    onTab: (Tab) -> Unit,
    moreOpen: MutableState<Boolean>,
    labels: Boolean,
) {
    // Passed to the rail to mark the selected tab.
    val tab = frame.nav.tab
    // Remembered on its inputs so the rail gets a stable handler. tabTapLeavesNowPlaying decides
    // from the open flag whether a tap closes the player layer.
    val onTabRemembered = remember(npOpen, searchScope, onTab) {
        { t: Tab ->
            if (tabTapLeavesNowPlaying(npOpen.value)) {
                npOpen.value = false
            }
            if (t == Tab.SEARCH) {
                // A tap on Search always starts on the ALL scope, whatever scope was left from a
                // hub.
                searchScope.value = SearchTab.ALL
            }
            // The tab switch runs after the player flag and scope writes.
            onTab(t)
        }
    }
    // Opens the More sheet composed in AppFrameBoxContent.
    val onMoreRemembered = remember(moreOpen) {
        { moreOpen.value = true }
    }
    // The rail shows labels only when the caller asks, which AppFrameBoxContent does on expanded
    // windows.
    NavRail(tab, onTabRemembered, onMoreRemembered, labels)
}

/** "Sonando ahora" como panel lateral. */
@Composable
private fun NowPlayingPane(nowScreen: @Composable (NowLayout, Float) -> Unit, closeDistance: Float) {
    // The pane always uses the PANE layout; the caller passes the root height as the close
    // distance.
    nowScreen(NowLayout.PANE, closeDistance)
}

/** A screen nothing implements: its [label], muted, in the middle of the content area. */
@Composable
private fun PlaceholderScreen(label: String, modifier: Modifier) {
    // The modifier comes from the entry, so the label is centred inside the scaffold padding.
    Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // Uses onSurfaceVariant so the label reads as muted.
        Text(label, style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

// Picks and shows the screen for the current navigation entry.
@Composable
private fun ScreenContent(
    current: Screen,
    ui: AuthUi,
    actions: YouActions,
    connection: ConnectionState,
    library: LibraryController,
    catalog: CatalogController,
    app: AppGraph,
    searchFocus: Int,
    searchScope: SearchTab,
    onHubSearch: (SearchTab) -> Unit,
    onLibrary: () -> Unit,
    push: (Screen) -> Unit,
    modifier: Modifier,
    entryKey: String,
    pageBackEnabled: Boolean,
    onPop: () -> Unit,
    onSection: (SiteSection) -> Unit,
) {
    // Used by the branches for tune, schedule, clip, alerts, language and hosted screens.
    val platform = app.platform
    // Passed to most screens so each can show its own offline state.
    val reach = connection.reachability
    // Surf is only pushed from Waves; it is not matched as a screen here.
    when {
        // When branches are tried top to bottom; root tabs come first. The first name is derived
        // from the signed-in display name, or from null when signed out. The tune callback opens
        // with the "HOME" source and the catalog's current wave and media.
        current is Screen.Root && current.tab == Tab.WAVES -> HomeScreen(
            catalog, firstName((ui.session as? SessionState.SignedIn)?.account?.displayName),
            reach, { push(Screen.Surf) },
            { platform.openTune("HOME", catalog.currentWave, catalog.currentMedia) }, modifier,
            onScreen = push,
            onLibrary = onLibrary,
            // Lets the artist page be fetched ahead of opening it.
            prefetchArtist = remember(app.artist) { app.artist::prefetch },
        )
        // Same hub as the Screen.Radio entry below; its search opens the RADIO scope.
        current is Screen.Root && current.tab == Tab.RADIO -> RadioScreen(
            app.browse, reach, push, { onHubSearch(SearchTab.RADIO) }, modifier,
        )
        // The podcast hub also gets the latest-episodes source; its search opens the PODCAST
        // scope.
        current is Screen.Root && current.tab == Tab.PODCASTS -> PodcastHubScreen(
            app.browse, reach, push, { onHubSearch(SearchTab.PODCAST) }, modifier, app.latest,
        )
        // Skip settings are wrapped once per app graph rather than rebuilt on each recomposition.
        current is Screen.Root && current.tab == Tab.YOU -> YouScreen(
            ui, actions, library, onLibrary, modifier, { push(Screen.Account) }, push,
            platform.autoCard(), app.autoUpNext, remember(app) { ControllerSkipSettings(app.skip) },
            app.remote, app.stationCatalog,
        )
        // Library tab; `joinHost` supplies the join card for signed-out users.
        current is Screen.Root && current.tab == Tab.LIBRARY -> {
            // Read here so the play-now callback can use it; a null client makes
            // ScreenContentPlayNow do nothing.
            val playback = LocalPlayback.current
            // The schedule is remembered with no key, so the first one is reused for this entry.
            LibraryScreen(
                library, app.latest, app.saved, app.jumpBack, remember { platform.schedule() }, push,
                { item -> ScreenContentPlayNow(playback, item) }, actions.signIn, modifier,
                joinHost = joinHost(ui, actions),
            )
        }
        // Search tab — submitting a query pushes results for the current search scope.
        current is Screen.Root && current.tab == Tab.SEARCH -> SearchScreen(
            app.search, searchFocus, { q -> ScreenContentSearch(push, searchScope, q) }, push,
            modifier, searchScope,
        )
        // Search results for the entry's query and tab; opened rows are reported
        // back to the search controller.
        current is Screen.Results -> ResultsScreen(
            app.search.resultsFor(current.query, current.tab),
            remember(app.search) { app.search::opened }, push, modifier,
        )
        // Object screens are compared with ==; screens carrying data are matched with is.
        current == Screen.Nearby -> NearbyScreen(
            app.nearby, reach, push, modifier,
        )
        // Pushed Radio page with the same content as the Radio tab.
        current == Screen.Radio -> RadioScreen(
            app.browse, reach, push, { onHubSearch(SearchTab.RADIO) }, modifier,
        )
        // Podcasts landing (the same hub as the Podcasts tab).
        current == Screen.PodcastHub -> PodcastHubScreen(
            app.browse, reach, push, { onHubSearch(SearchTab.PODCAST) }, modifier, app.latest,
        )
        // Audiobooks landing; its search opens the unified search tab.
        current == Screen.AudiobookHub -> AudiobookHubScreen(
            app.browse, reach, push, { onHubSearch(SearchTab.ALL) }, modifier,
        )
        // The favourite helper is rebuilt only when the library changes.
        current is Screen.Book -> BookScreen(
            app.book, remember(app.library) { bookFavourite(app.library) },
            current.slug, reach, modifier,
        )
        // Genre list; a tap on one pushes its Genre screen through push.
        current == Screen.Genres -> GenresScreen(
            app.browse, reach, push, modifier,
        )
        // One genre, looked up by the slug carried in the entry.
        current is Screen.Genre -> GenreScreen(
            app.browse, current.slug, reach, push, modifier,
        )
        // Locations list; a country tap pushes its Country screen.
        current == Screen.Locations -> LocationsScreen(
            app.browse, reach, push, modifier,
        )
        // Country page, given the entry's id and display name.
        current is Screen.Country -> CountryScreen(
            app.browse, current.id, current.name, reach, push, modifier,
        )
        // Network page for the slug carried in the entry.
        current is Screen.Network -> NetworkScreen(
            app.browse, current.slug, reach, push, modifier,
        )
        // The trailing lambda draws an episode embedded in the show page for the episode slug it
        // is given.
        current is Screen.Show -> ShowScreen(
            app.show, app.library, current.slug, reach, push, modifier,
            saved = app.saved,
        ) { ep, m ->
            ScreenContentEpisode(app, current, reach, push, platform, ep, m)
        }
        // The progress source is built once per app graph; link start and used callbacks are bound
        // references to the links controller.
        current is Screen.Episode -> EpisodeScreen(
            app.episode, current.podcastSlug, current.episodeSlug, reach, push,
            app.saved, app.jumpBack, app.transcripts,
            remember(app) { StoreEpisodeProgress(app.store, app::playbackAccount) },
            app.storeExecutor, app.uiExecutor, remember { platform.schedule() }, modifier,
            remember(app.links) { app.links::startFor }, remember(app.links) { app.links::used },
        )
        // Transcript page for one episode.
        current is Screen.Transcript -> TranscriptScreen(
            app.transcripts, current.podcastSlug, current.episodeSlug, modifier,
        )
        // The song from the entry is passed along with the artist slug.
        current is Screen.Artist -> ArtistScreen(
            app.artist, current.slug, current.song, reach, push, modifier,
        )
        // Charts, guide and collections hub each take only their controller, reachability and
        // modifier, plus push where they navigate.
        current == Screen.Charts -> ChartsScreen(app.charts, reach, push, modifier)
        current == Screen.RadioGuide -> RadioGuideScreen(app.radioGuide, reach, modifier)
        current == Screen.Collections -> CollectionsScreen(app.collectionsHub, reach, push, modifier)
        // One collection page for the entry's slug.
        current is Screen.Collection -> CollectionScreen(
            app.collection, current.slug, reach, push, modifier,
        )
        // The clip page under the stories viewer; its play button opens the viewer on this clip.
        current is Screen.Clip -> ClipScreen(app.clip, current.code, reach, push, modifier) {
            // Playing hands the clip code to the platform, which opens the viewer the takeover in
            // AppFrame shows.
            platform.playClip(current.code)
        }
        // The trailing lambda draws this device's rows: the system alerts row, and the app
        // language choice.
        current == Screen.Preferences -> PreferencesScreen(
            app.preferences, reach, modifier,
        ) {
            // Alerts row first, then the language row that opens the platform's app-language
            // setting.
            ScreenContentAlerts(platform)
            // The language row has no subtitle or icon and carries a fixed test id.
            OcRow(
                ocString(OcStr.you_language), null, null, Modifier.ocTestId("prefs.app.language"),
                onClick = platform::openAppLanguage,
            )
        }
        // The station-submission form, where the graph has one; the signed-in name prefills the
        // submitter.
        current == Screen.Create && app.create != null -> CreateScreen(
            app.create!!, (ui.session as? SessionState.SignedIn)?.account?.displayName, reach, onPop, modifier,
        )
        // Screens the platform host implements itself.
        platform.hosts(current) -> platform.Hosted(
            current,
            HostedArgs(
                ui = ui, actions = actions, reach = reach, push = push,
                onPop = onPop, onSection = onSection, entryKey = entryKey,
                pageBackEnabled = pageBackEnabled,
            ),
            modifier = modifier,
        )
        // Screens nothing implements show a muted label.
        else -> PlaceholderScreen(screenLabel(current), modifier)
    }
}

// State accessors for the frame's scaffold, sheets, search and reveal, and the
// callbacks that route navigation, station opening, playback and sharing.

private fun readScaffoldBounds(scaffoldBounds: MutableState<Rect?>): Rect? = scaffoldBounds.value

/**
 * Used by publishScaffoldBounds on every layout pass; readers of the bounds see the new rect.
 */
private fun writeScaffoldBounds(scaffoldBounds: MutableState<Rect?>, rect: Rect?) {
    scaffoldBounds.value = rect
}

private fun readMoreOpen(moreOpen: MutableState<Boolean>): Boolean = moreOpen.value

private fun writeMoreOpen(moreOpen: MutableState<Boolean>, z: Boolean) {
    moreOpen.value = z
}

/**
 * Internal so AppFrameOverlays reads the open flag through the same accessor.
 */
internal fun readNpOpen(npOpen: MutableState<Boolean>): Boolean = npOpen.value

/**
 * The one writer used by station opening, closing, target navigation and the More sheet routes.
 */
internal fun writeNpOpen(npOpen: MutableState<Boolean>, z: Boolean) {
    npOpen.value = z
}

private fun readSearchScope(searchScope: MutableState<SearchTab>): SearchTab = searchScope.value

/**
 * Used by openSiteSection, openSearchTab and selectTab to set the search scope.
 */
private fun writeSearchScope(searchScope: MutableState<SearchTab>, tab: SearchTab) {
    searchScope.value = tab
}

/**
 * Read together with writeSearchFocus to increment the focus counter.
 */
private fun readSearchFocus(searchFocus: MutableIntState): Int = searchFocus.intValue

private fun writeSearchFocus(searchFocus: MutableIntState, i: Int) {
    searchFocus.intValue = i
}

/**
 * Reads the open sheet for PlayerSheets.
 */
private fun readSheet(sheet: MutableState<PlayerSheet?>): PlayerSheet? = sheet.value

private fun writeSheet(sheet: MutableState<PlayerSheet?>, value: PlayerSheet?) {
    sheet.value = value
}

/**
 * Internal read of the reveal fraction.
 */
internal fun readReveal(reveal: MutableFloatState): Float = reveal.floatValue

/**
 * Used by closeNowPlaying to zero the reveal after a drag close.
 */
internal fun writeReveal(reveal: MutableFloatState, f: Float) {
    reveal.floatValue = f
}

private fun readBarTopPx(barTopPx: MutableFloatState): Float = barTopPx.floatValue

private fun writeBarTopPx(barTopPx: MutableFloatState, f: Float) {
    barTopPx.floatValue = f
}

private fun readRevealJob(revealJob: MutableState<Job?>): Job? = revealJob.value

internal fun writeRevealJob(revealJob: MutableState<Job?>, job: Job?) {
    revealJob.value = job
}

/**
 * Reads the derived flag that keeps the slide layer composed while any part of it is revealed.
 */
private fun readLayerShown(layerShown: State<Boolean>): Boolean = layerShown.value

/**
 * Forces the lazy, so PlayerParts is built when the sheets first compose if Now Playing has not
 * built it yet.
 */
private fun readPlayerParts(playerParts: Lazy<PlayerParts>): PlayerParts = playerParts.value

/**
 * Passes every entry key of the given nav state to the platform's retainPages.
 */
private fun retainEntryPages(app: AppGraph, next: NavState) {
    app.platform.retainPages(next.entryKeys())
}

/**
 * Plays a one-element list from index 0.
 */
private fun playSingle(c: PlaybackPort, item: PlayableItem) {
    c.play(listOf(item), 0)
}

private fun showToast(platform: FramePlatform, k: OcStr) {
    platform.toast(k)
}

/** 无播放宿主时只记日志，不打开电台。 */
private fun openStationVia(
    playbackNow: PlaybackPort?,
    app: AppGraph,
    expandedFrame: BooleanArray,
    npOpen: MutableState<Boolean>,
    platform: FramePlatform,
    slug: String,
    known: CatalogStation?,
    hint: StationHint?,
) {
    // Without a playback client the open is only logged; the opener is never called.
    val c = playbackNow
    if (c == null) {
        UiLog.i("OcStation", "open via=NONE result=NO_PLAYER")
        return
    }
    // The host callbacks, in order: current item, play one item, reveal the player, toast, resume,
    // stop. The reveal opens the player layer only when the frame is not expanded, where the pane
    // shows playback instead.
    val host = OpenHost(
        { c.nowItem() },
        { item: PlayableItem -> playSingle(c, item) },
        {
            if (!expandedFrame[0]) writeNpOpen(npOpen, true)
        },
        { k: OcStr -> showToast(platform, k) },
        { if (c.now?.playing != true) c.toggle() },
        { c.stop() },
        true,
    )
    // The known station and the hint are both forwarded, either of which may be null.
    app.stationOpener.open(slug, known, host, hint)
}

/**
 * Reads the latest lambda on every call, with no hint.
 */
private fun openStationKnown(openStationNow: State<(slug: String, station: CatalogStation?, hint: StationHint?) -> Unit>, slug: String, known: CatalogStation?) {
    openStationNow.value(slug, known, null)
}

/**
 * Reads the latest lambda on every call, with no known station.
 */
private fun openStationWithHint(openStationNow: State<(slug: String, station: CatalogStation?, hint: StationHint?) -> Unit>, slug: String, hint: StationHint?) {
    openStationNow.value(slug, null, hint)
}

private fun routeScreen(openStationHinted: (slug: String, hint: StationHint?) -> Unit, frame: FrameNav, screen: Screen) {
    // Only PlayStation is diverted; every other screen is pushed.
    if (screen is Screen.PlayStation) openStationHinted(screen.slug, screen.hint) else frame.push(screen)
}

private fun openSiteSection(frame: FrameNav, searchScope: MutableState<SearchTab>, section: SiteSection) {
    // The next state is computed before logging so the log carries its depth and tab.
    val next = frame.nav.openSection(section)
    UiLog.i("OcNav", "section kind=${section::class.simpleName} depth=${next.depth} tab=${next.tab.name}")
    frame.go(next)
    // Runs after the navigation, so the search page ends on the ALL scope.
    if (section is SiteSection.Search) writeSearchScope(searchScope, SearchTab.ALL)  // 默认总览
}

/** 底栏搜索：定 tab + 切 SEARCH + 自增聚焦键。 */

private fun openSearchTab(onTab: (Tab) -> Unit, searchScope: MutableState<SearchTab>, searchFocus: MutableIntState, scope: SearchTab) {
    // The scope is written before the tab switch and the focus bump.
    writeSearchScope(searchScope, scope)
    onTab(Tab.SEARCH)
    // Read and write are two separate steps, giving a plain increment.
    writeSearchFocus(searchFocus, readSearchFocus(searchFocus) + 1)
}

/** 已在 SURF：切浪；否则推 Surf 屏。 */

private fun surfWave(frame: FrameNav, platform: FramePlatform, catalog: CatalogController, push: (Screen) -> Unit, wave: String) {
    // Already surfing: the wave is switched in place with the catalog's seed pages, adding no
    // page.
    if (frame.nav.current == Screen.Surf) {
        // 已在 SURF：切浪（不堆页栈）。
        platform.surfSetWave(wave, catalog.surfSeedPages())
    } else {
        push(Screen.Surf)
    }
}

/** 空：清掉该节点的全部语义。 */
private fun clearSemantics(semantics: SemanticsPropertyReceiver) {
}

/**
 * When the viewer was opened from home, the frame goes back before any push, so the clip page does
 * not stay under the target.
 */
private fun handleTarget(platform: FramePlatform, goBack: () -> Unit, push: (Screen) -> Unit, target: Screen?) {
    if (platform.clipViewerFromHome) goBack()
    // A null target only closes the viewer path; nothing is pushed.
    if (target != null) push(target)
}

/** 空：清掉该节点的全部语义。 */
private fun clearSemanticsTune(semantics: SemanticsPropertyReceiver) {
}

/**
 * Same tune entry as home, with the "SURF" source and the catalog's current media.
 */
private fun openSurfTune(platform: FramePlatform, catalog: CatalogController, wave: String) {
    platform.openTune("SURF", wave, catalog.currentMedia)
}

/**
 * Returns false when there is no client; otherwise it returns what seekToPlace reports.
 */
private fun seekPlace(client: PlaybackPort?, key: PositionKey, chapterId: String?, ms: Long): Boolean =
    if (client != null) client.seekToPlace(key, chapterId, ms) else false

/**
 * Called from the DisposableEffect in AppFrameBoxContent, keyed on client and platform.
 */
private fun attachPlayerHooks(
    platform: FramePlatform,
    client: PlaybackPort?,
    scope: DisposableEffectScope,
): DisposableEffectResult {
    // The same reference is set on the client and handed to the disposable, so both refer to one
    // instance.
    val onPlayer = OnPlayerReference(platform)
    // The seek lambda captures this client; a new client re-runs the effect and builds a new
    // lambda.
    val seek: (PositionKey, String?, Long) -> Boolean = { key, chapterId, ms ->
        seekPlace(client, key, chapterId, ms)
    }
    // Skipped when there is no client, but the seek is still attached to the platform.
    client?.onPlayer = onPlayer
    platform.attachSeek(seek)
    // The returned result holds the client, reference, platform and seek lambda from this run.
    return PlayerDisposable(client, onPlayer, platform, seek)
}

/**
 * Forwards the pick with its first id and optional genre unchanged.
 */
private fun pickItem(platform: FramePlatform, kind: PickKind, id: String, genre: String?) {
    platform.pick(kind, id, genre)
}

/**
 * The result callback is passed through to the client untouched.
 */
private fun enqueueItem(c: PlaybackPort, i: PlayableItem, w: QueueWhere, done: (EnqueueResult) -> Unit) {
    c.enqueue(i, w, done)
}

private fun shareNow(detailSlots: DetailSlots, item: PlayableItem, station: CatalogStation?) {
    // 无分享链接（null）⇒不发。
    val url = nowShareUrl(item, station)
    // Logs whether a URL existed, never the URL.
    UiLog.i("OcNowPlaying", "share kind=${item.kind.name} url=${url != null}")
    // Shares only when a URL exists and the share slot is set; otherwise nothing happens.
    if (url != null) detailSlots.share?.invoke(item.title, url)
}

private fun closeNowPlaying(reveal: MutableFloatState, npOpen: MutableState<Boolean>, via: CloseVia) {
    // Every close path is logged with its cause.
    UiLog.i("OcNowPlaying", "close via=${via.name}")
    // Only a drag zeroes the reveal here; the flag write below then starts the reveal effect.
    if (via == CloseVia.DRAG) writeReveal(reveal, 0f)
    writeNpOpen(npOpen, false)
}

/** Now Playing 跳转：关遮罩与本体后推目标屏。 */

private fun goToNowTarget(push: (Screen) -> Unit, sheet: MutableState<PlayerSheet?>, npOpen: MutableState<Boolean>, target: GoToTarget, from: String) {
    // The origin string tells where the jump came from, such as NOW, SHEET or INFO.
    UiLog.i("OcNowPlaying", "goto=${target.kind.name} from=$from")
    // Sheet and player are cleared before the push, so the target screen is visible once it lands.
    writeSheet(sheet, null)
    writeNpOpen(npOpen, false)
    push(target.screen)
}

private fun disposeNothing(scope: DisposableEffectScope): DisposableEffectResult =
    scope.onDispose { }

/**
 * Tags the jump with the INFO origin.
 */
private fun openTargetInfo(openTarget: (target: GoToTarget, from: String) -> Unit, it: GoToTarget) {
    openTarget(it, "INFO")
}

private fun openHintedStation(openStationHinted: (slug: String, hint: StationHint?) -> Unit, slug: String, hint: StationHint?) {
    openStationHinted(slug, hint)
}

private fun setSheet(sheet: MutableState<PlayerSheet?>, it: PlayerSheet?) {
    writeSheet(sheet, it)
}

/**
 * Stores the scaffold's bounds in root coordinates.
 */
private fun publishScaffoldBounds(scaffoldBounds: MutableState<Rect?>, coordinates: LayoutCoordinates) {
    // Bounds are in root coordinates, which videoContentRect combines with the scaffold padding.
    writeScaffoldBounds(scaffoldBounds, coordinates.boundsInRoot())
}

/**
 * Builds the top bar for the current entry; most flags depend on whether the entry is a tab root.
 */
@Composable
private fun topBar(
    frame: FrameNav, platform: FramePlatform, connection: ConnectionState, library: LibraryController,
    signedIn: Boolean, cls: LayoutClass, goBack: () -> Unit, searchScope: MutableState<SearchTab>,
    onTab: (Tab) -> Unit, push: (Screen) -> Unit, searchFocus: MutableIntState,
) {
    // Read once so every flag below sees the same entry.
    val current = frame.nav.current
    // The title and whether it came from a fallback.
    val shown = frameTitle(frame)
    // Book pages hide a fallback title. Back shows only above depth 1; search is hidden on the
    // search root; actions show only on roots; the syncing mark shows only on the library root;
    // unread is 0 while signed out. The page action is looked up by the current entry key.
    TopBar(
        title = shown.text,
        wordmark = if (current is Screen.Root && current.tab == Tab.WAVES) platform.appName() else null,
        titleHidden = current is Screen.Book && shown.source == TitleSource.FALLBACK,
        showBack = frame.nav.depth > 1,
        showSearch = !(current is Screen.Root && current.tab == Tab.SEARCH),
        showActions = current is Screen.Root,
        offline = connection.reachability == Reachability.DOWN,
        syncing = current is Screen.Root && current.tab == Tab.LIBRARY && library.syncing,
        unread = if (signedIn) platform.unread else 0,
        pageAction = frame.barActions[frame.nav.currentKey],
        onBack = goBack,
        onSearch = {
            searchScope.value = SearchTab.ALL
            onTab(Tab.SEARCH)
            searchFocus.intValue++
        },
        onNotifications = { if (signedIn) push(Screen.Notifications) else onTab(Tab.YOU) },
        onCreate = { push(Screen.Create) },
        // Compact height gets a slim 48dp bar.
        height = if (cls == LayoutClass.COMPACT_HEIGHT) 48.dp else TopAppBarDefaults.TopAppBarExpandedHeight,
    )
}

/**
 * A drag moves the reveal fraction directly, cancelling any running reveal animation.
 */
private fun dragReveal(delta: Float, travelPx: Float, reveal: MutableFloatState, revealJob: MutableState<Job?>) {
    // Cancelling first keeps a running animation from overwriting the dragged value on its next
    // frame.
    revealJob.value?.cancel()
    // An upward drag has a negative delta and raises the reveal. With travelPx 1000, a delta of
    // -250 moves 0.2 to 0.45; the result is clamped to 0..1.
    reveal.floatValue = (reveal.floatValue - delta / travelPx).coerceIn(0f, 1f)
}

private fun publishBarTop(barTopPx: MutableFloatState, coordinates: LayoutCoordinates) {
    // Only the y of the bar's top is kept, in root pixels.
    barTopPx.floatValue = coordinates.positionInRoot().y
}

/**
 * Fades out over the first half of the reveal.
 */
private fun GraphicsLayerScope.barFade(reveal: MutableFloatState) {
    // Reveal 0 gives alpha 1, 0.25 gives 0.5, and 0.5 or more gives 0, so the bar is gone by the
    // time the layer is half shown.
    alpha = (1f - reveal.floatValue * 2f).coerceAtLeast(0f)
}

private fun navTab(t: Tab, searchScope: MutableState<SearchTab>, onTab: (Tab) -> Unit) {
    // The tab bar, like the rail, always starts Search on the ALL scope.
    if (t == Tab.SEARCH) {
        searchScope.value = SearchTab.ALL
    }
    // Unlike the rail, the tab bar leaves the player flag alone; when it is shown, the player is
    // not open.
    onTab(t)
}

/** The frame's padded content: publishes the video content rect and hosts the frame's entries
 *  inside the scaffold padding with the scroll watcher attached. */
@Composable
private fun FrameContent(
    client: PlaybackPort?,
    frame: FrameNav,
    scaffoldBounds: MutableState<Rect?>, // the Scaffold's bounds, used for the video content rect
    itemMenuHost: ItemMenuHost,
    library: LibraryController,
    openStation: (String, CatalogStation?) -> Unit,
    app: AppGraph,
    push: (Screen) -> Unit,
    reduced: Boolean, opening: Opening?, phase: OpenPhase?, ui: AuthUi, actions: YouActions,
    connection: ConnectionState, catalog: CatalogController, hubSearch: (SearchTab) -> Unit,
    onTab: (Tab) -> Unit, goBack: () -> Unit, openSection: (SiteSection) -> Unit,
    searchFocus: MutableIntState, searchScope: MutableState<SearchTab>, npOpen: MutableState<Boolean>,
    sheet: MutableState<PlayerSheet?>, moreOpen: MutableState<Boolean>, padding: PaddingValues,
) {
    // One nested-scroll watcher per client, shared by every entry's content.
    val scrollWatch = remember(client) { ScrollWatch(client) }
    // Used to turn the padding's dp into pixels.
    val d = LocalDensity.current
    // Top and bottom scaffold padding in pixels.
    val padPx = d.run {
        // Index 0 is the top padding, index 1 the bottom.
        doubleArrayOf(
            padding.calculateTopPadding().toPx().toDouble(),
            padding.calculateBottomPadding().toPx().toDouble(),
        )
    }
    // Runs after every successful composition, so the global video content rect follows both
    // padding and bounds. It stays null until the scaffold has been positioned once.
    SideEffect {
        VideoPresentation.content =
            readScaffoldBounds(scaffoldBounds)?.let { videoContentRect(it, padPx[0].toFloat(), padPx[1].toFloat()) }
    }
    // Each entry's content gets the scaffold padding and the scroll watcher through its modifier.
    frame.Entry { screen, key ->
        EntryContent(
            app, push, itemMenuHost, library, openStation, reduced, opening, phase, ui, actions, connection,
            catalog, hubSearch, onTab, Modifier.padding(padding).nestedScroll(scrollWatch), goBack,
            openSection, searchFocus, searchScope, npOpen, sheet, moreOpen, screen, key,
        )
    }
}

/** One frame entry: provides the item menu, library, station and motion locals, then shows the
 *  screen's content. */
@Composable
private fun EntryContent(
    app: AppGraph, push: (Screen) -> Unit, itemMenuHost: ItemMenuHost, library: LibraryController,
    openStation: (String, CatalogStation?) -> Unit, reduced: Boolean, opening: Opening?, phase: OpenPhase?,
    ui: AuthUi, actions: YouActions, connection: ConnectionState, catalog: CatalogController,
    hubSearch: (SearchTab) -> Unit, onTab: (Tab) -> Unit, modifier: Modifier, goBack: () -> Unit,
    openSection: (SiteSection) -> Unit, searchFocus: MutableIntState, searchScope: MutableState<SearchTab>,
    npOpen: MutableState<Boolean>, sheet: MutableState<PlayerSheet?>, moreOpen: MutableState<Boolean>, screen: Screen,
    key: String,
) {
    // Tells the platform about the suggested station, then opens Create; remembered on app and
    // push.
    val suggestStation = remember(app, push) { { s: RbStation -> app.platform.suggestStation(s); push(Screen.Create) } }
    // No opening slug once the open has failed.
    val openingSlug = opening?.takeIf { phase != OpenPhase.FAILED }?.slug
    // Per-entry locals; the item menu and library repeat the values appFrameContent already
    // provides.
    CompositionLocalProvider(
        LocalItemMenu provides itemMenuHost.opener,
        LocalLibraryController provides library,
        LocalStationOpen provides openStation,
        LocalSuggestStation provides suggestStation,
        LocalExpandedTexts provides rememberExpandedTexts(),
        LocalReducedMotion provides reduced,
        LocalOpeningSlug provides openingSlug,
    ) {
        // A stable callback that switches to the Library tab.
        val onTabLibrary = remember(onTab) { { onTab(Tab.LIBRARY) } }
        // Read here so a scope change recomposes this entry's content.
        val searchTab = searchScope.value
        // searchFocus is passed as its current int, so each bump recomposes the search screen.
        ScreenContent(
            screen, ui, actions, connection, library, catalog, app, searchFocus.intValue,
            searchTab, hubSearch, onTabLibrary, push, modifier, key,
            // True only while no overlay (Now Playing, player sheet, More) is open.
            !npOpen.value && sheet.value == null && !moreOpen.value,
            goBack, openSection,
        )
    }
}

// Scaffold with top bar, bottom bar and content; when the frame has no tab bar,
// the now-playing screen is drawn over it in the layout the chrome asks for.
@Composable
private fun AppFrameScaffold(
    frame: FrameNav, app: AppGraph, platform: FramePlatform, library: LibraryController,
    catalog: CatalogController, client: PlaybackPort?, cls: LayoutClass, chrome: FrameChrome,
    density: Density, closeDistance: Float,
    travelPx: Float, videoOpen: Boolean, npOpen: MutableState<Boolean>,
    reveal: MutableFloatState, barTopPx: MutableFloatState,
    reduced: Boolean,
    signedIn: Boolean,
    imeVisible: Boolean,
    searchScope: MutableState<SearchTab>,
    searchFocus: MutableIntState,
    itemMenuHost: ItemMenuHost,
    revealJob: MutableState<Job?>,
    actions: YouActions,
    ui: AuthUi,
    phase: OpenPhase?,
    opening: Opening?,
    shown: NowState?,
    connection: ConnectionState,
    nowInfo: NowInfo,
    moreOpen: MutableState<Boolean>,
    sheet: MutableState<PlayerSheet?>,
    nowScreen: @Composable (NowLayout, Float) -> Unit,
    openStation: (String, CatalogStation?) -> Unit,
    push: (Screen) -> Unit,
    hubSearch: (SearchTab) -> Unit,
    openSection: (SiteSection) -> Unit,
    onTab: (Tab) -> Unit,
    goBack: () -> Unit,
) {
    // Null until the scaffold's first layout pass.
    val scaffoldBounds = remember { mutableStateOf<Rect?>(null) }
    // Bounds are written on every global position change, which feeds FrameContent's SideEffect.
    Scaffold(
        modifier = Modifier.onGloballyPositioned { publishScaffoldBounds(scaffoldBounds, it) },
        topBar = {
            topBar(
                frame, platform, connection, library, signedIn, cls, goBack, searchScope,
                onTab, push, searchFocus,
            )
        },
        bottomBar = {
            bottomChrome(
                frame, imeVisible, chrome, client, cls, travelPx, density, videoOpen, platform,
                npOpen, reduced, searchScope, onTab, moreOpen, sheet, nowInfo, app, revealJob,
                reveal, barTopPx, shown, opening, phase,
            )
        },
    ) { inset ->
        FrameContent(
            client, frame, scaffoldBounds, itemMenuHost, library, openStation, app, push,
            reduced, opening, phase, ui, actions, connection, catalog, hubSearch, onTab,
            goBack, openSection, searchFocus, searchScope, npOpen, sheet, moreOpen, inset,
        )
    }
    // Without a tab bar, Now Playing is drawn after the scaffold and so above it. MEDIUM uses
    // PORTRAIT, COMPACT_HEIGHT LANDSCAPE, any other class FULL; NOW_WIDE uses WIDE. Any other
    // player chrome draws nothing here.
    if (chrome.nav != NavChrome.TAB_BAR) {
        if (chrome.player == PlayerChrome.NOW_FULL) {
            nowScreen(
                when (cls) {
                    LayoutClass.MEDIUM -> NowLayout.PORTRAIT
                    LayoutClass.COMPACT_HEIGHT -> NowLayout.LANDSCAPE
                    else -> NowLayout.FULL
                },
                closeDistance,
            )
        } else if (chrome.player == PlayerChrome.NOW_WIDE) {
            nowScreen(NowLayout.WIDE, closeDistance)
        }
    }
}
// Slides the player up from the bar top (or the root bottom) and fades it in as it reveals.
private fun applyRevealGraphics(
    graphicsLayer: GraphicsLayerScope, reveal: MutableFloatState, barTopPx: MutableFloatState,
    rootPx: Float,
) {
    // The layer starts at the bar's top when that is known, else at the root bottom. With barTop
    // 1800 and reveal 0.5 it sits 900 px down; at reveal 1 it sits at 0.
    graphicsLayer.translationY =
        (if (barTopPx.value > 0f) barTopPx.value else rootPx) * (1f - reveal.value)
    // Fades in faster than it slides: reveal 0.25 gives alpha 0.4, and 0.625 or more gives 1.
    graphicsLayer.alpha = (reveal.value * 1.6f).coerceAtMost(1f)
}
/**
 * Sheets report their own changes, including closing to null.
 */
private fun onPlayerSheetChanged(sheet: MutableState<PlayerSheet?>, it: PlayerSheet?) { sheet.value = it }
private fun openTargetFromSheet(openTarget: (GoToTarget, String) -> Unit, it: GoToTarget) {
    // Tags the jump with the SHEET origin.
    openTarget(it, "SHEET")
}
private fun closeSheetAndShowBookmarks(
    sheet: MutableState<PlayerSheet?>,
    npOpen: MutableState<Boolean>, library: LibraryController,
    onTab: (Tab) -> Unit,
) {
    // Closes both layers before the library switches to bookmarks and the tab changes.
    sheet.value = null; npOpen.value = false
    library.showBookmarks(); onTab(Tab.LIBRARY)
}

// Overlay layer of the app frame: the slide-frame now-playing screen and the player sheets.
@Composable
internal fun AppFrameOverlays(
    slideFrame: Boolean,
    rootPx: Float,
    client: PlaybackPort?,
    sheetState: MutableState<PlayerSheet?>,
    openTarget: (GoToTarget, String) -> Unit,
    npOpen: MutableState<Boolean>,
    library: com.talsatix.app.store.LibraryController,
    onTab: (Tab) -> Unit,
    layerShown: State<Boolean>,
    barTopPx: MutableFloatState,
    reveal: MutableFloatState,
    nowScreen: @Composable (layout: NowLayout, heightDp: Float) -> Unit,
    heightDp: Float,
    playerParts: Lazy<PlayerParts>,
) {
    // In slide-frame mode the full now-playing screen is shown while it is open or its layer is still shown.
    if (slideFrame && (readNpOpen(npOpen) || readLayerShown(layerShown))) {
        // The layer fills the window; its offset and alpha come from the reveal on every frame
        // without recomposing.
        androidx.compose.foundation.layout.Box(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer {
                    // Position the layer from the root height, bar top and reveal progress.
                    applyRevealGraphics(this, reveal, barTopPx, rootPx)
                },
            contentAlignment = Alignment.TopStart,
        ) {
            // The slide layer always uses the FULL layout.
            nowScreen(NowLayout.FULL, heightDp)
        }
    }

    // Player sheets, only when a playback client is available.
    if (client != null) {
        // The sheets get the current open sheet, a setter, a jump with the SHEET origin, and the
        // bookmarks route.
        PlayerSheets(
            client,
            readPlayerParts(playerParts),
            readSheet(sheetState),
            { onPlayerSheetChanged(sheetState, it) },
            { openTargetFromSheet(openTarget, it) },
            { closeSheetAndShowBookmarks(sheetState, npOpen, library, onTab) },
        )
    }
}

// Closes now playing, then pushes the screen.
private fun openScreen(push: (Screen) -> Unit, npOpen: MutableState<Boolean>, screen: Screen) {
    // The player closes before the push.
    writeNpOpen(npOpen, false)
    push(screen)
}

// Closes now playing and switches tab; the search tab starts on the "all" scope.
private fun selectTab(
    onTab: (Tab) -> Unit,
    npOpen: MutableState<Boolean>,
    searchScope: MutableState<SearchTab>,
    tab: Tab,
) {
    // Same as a rail tap, except that the player is closed unconditionally.
    writeNpOpen(npOpen, false)
    if (tab == Tab.SEARCH) {
        writeSearchScope(searchScope, SearchTab.ALL)
    }
    onTab(tab)
}

private fun openSite(siteOpener: SiteOpener, path: String) {
    // Opens the site path through the platform opener; the player flag is left as it is.
    siteOpener.open(path)
}

// Closes now playing, then pushes a page screen for the path.
private fun openPage(push: (Screen) -> Unit, npOpen: MutableState<Boolean>, path: String) {
    // Closes the player, then pushes a Page for the path.
    writeNpOpen(npOpen, false)
    push(Screen.Page(path))
}

@Composable
private fun AccountAvatar(who: SignedInAccount) {
    OcAvatar(
        resolveAvatar(who.image, "https://site.example"),
        youInitial(who.displayName, who.username),
        32.dp,
    )
}

// Bottom chrome of the frame: the mini player bar, the tab bar and the phone spacer.
@Composable
private fun bottomChrome(
    frame: FrameNav, imeVisible: Boolean, chrome: FrameChrome, client: PlaybackPort?, cls: LayoutClass,
    travelPx: Float, density: Density, videoOpen: Boolean, platform: FramePlatform, npOpen: MutableState<Boolean>,
    reduced: Boolean, searchScope: MutableState<SearchTab>, onTab: (Tab) -> Unit, moreOpen: MutableState<Boolean>,
    sheet: MutableState<PlayerSheet?>, nowInfo: NowInfo, app: AppGraph, revealJob: MutableState<Job?>,
    reveal: MutableFloatState, barTopPx: MutableFloatState, shown: NowState?,
    opening: Opening?, phase: OpenPhase?,
) {
    // The Create screen, and a Page while the keyboard is up, show no bottom chrome.
    val hideChrome = frame.nav.current is Screen.Create ||
        (frame.nav.current is Screen.Page && imeVisible)
    // Returns before any bar is composed, so the scaffold gets no bottom bar.
    if (hideChrome) return
    // The mini bar, when shown, sits above the tab bar.
    Column {
        // Phone tiers with a player bar: the mini bar sits above the tab bar.
        val phoneBar = chrome.player == PlayerChrome.BAR && client != null &&
            (cls == LayoutClass.COMPACT || cls == LayoutClass.COMPACT_HEIGHT)
        // Closing the video session before opening the player keeps the two from showing at the
        // same time.
        val openNow = {
            // The video session is closed before Now Playing opens.
            if (videoOpen) platform.videoSession?.close()
            npOpen.value = true
        }
        // client is checked again because phoneBar's check does not smart-cast client.
        if (phoneBar && client != null) {
            // Dragging the mini bar up reveals the now-playing surface; releasing settles the
            // reveal open or closed.
            val dragState = rememberDraggableState { delta -> dragReveal(delta, travelPx, reveal, revealJob) }
            // Scope for the settle animation that onRevealDragEnd starts.
            val morphScope = rememberCoroutineScope()
            // The bar reports its top for the layer's start point and fades as the layer rises.
            // The drag is disabled while the player is open.
            Box(
                modifier = Modifier.ocTestId("mini.disc")
                    .onGloballyPositioned { c -> publishBarTop(barTopPx, c) }
                    .graphicsLayer { barFade(reveal) }
                    .draggable(
                        state = dragState, orientation = Orientation.Vertical, enabled = !npOpen.value,
                        onDragStopped = { velocity ->
                            onRevealDragEnd(
                                travelPx, density, videoOpen, platform, morphScope, reveal, npOpen, reduced,
                                revealJob, velocity,
                            )
                        },
                    ),
            ) {
                // busy needs both an opening and a phase, and that phase must not be FAILED.
                MiniBar(
                    client, onOpen = openNow, shown = shown,
                    // In-flight signal while a station is opening and hasn't failed.
                    busy = opening != null && phase != null && phase != OpenPhase.FAILED,
                )
            }
        }
        // The tab bar is chosen first; the spacer and the wide mini bar are the alternatives.
        if (chrome.nav == NavChrome.TAB_BAR) {
            TabBar(
                selected = frame.nav.tab,
                onSelect = { selected -> navTab(selected, searchScope, onTab) },
                onMore = { moreOpen.value = true },
            )
        } else if (phoneBar) {
            // Spacer painted like the mini bar that keeps content clear of the system navigation
            // bar.
            Box(
                modifier = Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surfaceVariant)
                    .windowInsetsBottomHeight(WindowInsets.navigationBars),
            )
        } else if (chrome.player == PlayerChrome.BAR && client != null) {
            // The wide mini bar shows when the player chrome is BAR, a client exists and the phone
            // bar is not in use. It also carries the on-air artwork and the skip UI.
            MiniBar(
                client, onOpen = openNow, wide = true,
                // The queue button opens the Queue tab of the player sheet.
                onUpNext = { sheet.value = PlayerSheet.QUEUE },
                onAirArtwork = nowInfo.live.view?.onAir?.artwork, skip = app.skip.ui,
                shown = shown,
            )
        }
    }
}

/**
 * The frame body under the video session: provides the item menu and the library to the whole
 * frame, then lays it out in a box that fills the window.
 */
@Composable
private fun appFrameContent(
    itemMenuHost: ItemMenuHost, library: LibraryController, client: PlaybackPort?, shown: NowState?,
    frame: FrameNav, npOpen: MutableState<Boolean>, reduced: Boolean, platform: FramePlatform,
    expandedFrame: BooleanArray, nowInfo: NowInfo, opener: StationOpener, sheetHost: SheetHostState,
    barTopPx: MutableFloatState, reveal: MutableFloatState, ratingUi: SongRatingUi,
    openTarget: (GoToTarget, String) -> Unit, close: (CloseVia) -> Unit, sheet: MutableState<PlayerSheet?>,
    opening: Opening?, phase: OpenPhase?, provisional: Boolean, retryOpening: () -> Unit,
    stopOpening: () -> Unit, nowShare: NowShare, playerParts: Lazy<PlayerParts>,
    openStationHinted: (String, StationHint?) -> Unit, signedIn: Boolean, moreOpen: MutableState<Boolean>,
    push: (Screen) -> Unit, searchScope: MutableState<SearchTab>, onTab: (Tab) -> Unit, ui: AuthUi,
    connection: ConnectionState, goBack: () -> Unit, searchFocus: MutableIntState, imeVisible: Boolean,
    app: AppGraph, revealJob: MutableState<Job?>, openStation: (String, CatalogStation?) -> Unit,
    actions: YouActions, catalog: CatalogController, hubSearch: (SearchTab) -> Unit,
    openSection: (SiteSection) -> Unit, layerShown: State<Boolean>,
) {
    // The item-menu opener and the library controller are provided to the whole frame.
    CompositionLocalProvider(
        LocalItemMenu provides itemMenuHost.opener,
        LocalLibraryController provides library,
    ) {
        // BoxWithConstraints gives AppFrameBoxContent the window size for the layout class.
        BoxWithConstraints(Modifier.fillMaxSize().ocTestIdRoot()) {
            AppFrameBoxContent(
                client, shown, frame, npOpen, reduced, platform, expandedFrame, nowInfo, opener,
                sheetHost, barTopPx, reveal, ratingUi, openTarget, close, sheet, opening, phase,
                provisional, retryOpening, stopOpening, nowShare, playerParts, openStationHinted,
                itemMenuHost, signedIn, moreOpen, push, searchScope, onTab, ui, connection, library,
                goBack, searchFocus, imeVisible, app, revealJob, openStation, actions, catalog,
                hubSearch, openSection, layerShown,
            )
        }
    }
}

/**
 * The frame for the window's size: the layout class picks the chrome (tab bar and sliding player
 * on a compact window, a rail and Now Playing over the frame otherwise, with a Now Playing pane
 * beside the content on an expanded one). Then the overlays, the sheets, the toasts, the More
 * sheet and the conflict sheet, and the effects that keep the reveal, the now-playing info and
 * the player hooks in step.
 */
@Composable
private fun BoxWithConstraintsScope.AppFrameBoxContent(
    client: PlaybackPort?, shown: NowState?, frame: FrameNav, npOpen: MutableState<Boolean>,
    reduced: Boolean, platform: FramePlatform, expandedFrame: BooleanArray, nowInfo: NowInfo,
    opener: StationOpener, sheetHost: SheetHostState, barTopPx: MutableFloatState,
    reveal: MutableFloatState, ratingUi: SongRatingUi, openTarget: (GoToTarget, String) -> Unit,
    close: (CloseVia) -> Unit, sheet: MutableState<PlayerSheet?>, opening: Opening?, phase: OpenPhase?,
    provisional: Boolean, retryOpening: () -> Unit, stopOpening: () -> Unit, nowShare: NowShare,
    playerParts: Lazy<PlayerParts>, openStationHinted: (String, StationHint?) -> Unit,
    itemMenuHost: ItemMenuHost, signedIn: Boolean, moreOpen: MutableState<Boolean>,
    push: (Screen) -> Unit, searchScope: MutableState<SearchTab>, onTab: (Tab) -> Unit, ui: AuthUi,
    connection: ConnectionState, library: LibraryController, goBack: () -> Unit,
    searchFocus: MutableIntState, imeVisible: Boolean, app: AppGraph, revealJob: MutableState<Job?>,
    openStation: (String, CatalogStation?) -> Unit, actions: YouActions, catalog: CatalogController,
    hubSearch: (SearchTab) -> Unit, openSection: (SiteSection) -> Unit, layerShown: State<Boolean>,
) {
    // Passed to the bottom chrome for the drag settle.
    val density = LocalDensity.current
    // Uses the constraint sizes in dp.
    val cls = layoutClass(maxWidth.value, maxHeight.value)
    // Chrome depends on the open flag as well as the size, so opening the player can change the
    // chrome.
    val chrome = FrameChrome.of(cls, npOpen.value)
    // Compact windows slide Now Playing up over the frame; the others draw it over or beside it.
    val slideFrame = chrome.nav == NavChrome.TAB_BAR
    val expanded = cls == LayoutClass.EXPANDED
    // Read by station opening: an expanded frame shows the pane instead of opening Now Playing.
    expandedFrame[0] = expanded
    // The root height in pixels is used as the slide distance, the drag travel and the close
    // distance.
    val rootPx = constraints.maxHeight.toFloat()
    // Read each composition; its changes restart the layout effect below.
    val videoOpen = videoState() is VideoState.Open
    // Lives as long as this box's composition; Now Playing's tab callback sets it.
    val playerTab = remember { mutableStateOf(false) }
    // A non-string origin is logged as NOW; a null phase is shown as CONNECTING.
    val nowScreen: @Composable (NowLayout, Float) -> Unit = { layout, closeDistance ->
        NowPlayingHost(
            client, shown, ratingUi, reduced, nowInfo,
            { target, from -> openTarget(target, from as? String ?: "NOW") },
            { close(CloseVia.X) },
            sheet, opening, phase ?: OpenPhase.CONNECTING, provisional, retryOpening, stopOpening,
            nowShare, platform, playerTab, playerParts, { slug, hint -> openStationHinted(slug, hint) },
            layout, closeDistance,
        )
    }
    // Effects: the reveal follows the open flag, video closes Now Playing on wide layouts, and the
    // now-playing info follows what is shown.
    LaunchedEffect(npOpen.value, slideFrame) {
        // Restarts whenever the open flag or the chrome mode changes.
        animateReveal(slideFrame, reduced, platform, npOpen, reveal)
    }
    // Re-checked when video opens or closes and when the layout class changes.
    LaunchedEffect(videoOpen, cls) { hideNowPlayingForLayout(videoOpen, cls, npOpen) }
    // The info stays active while the player is open, or on an expanded window whenever something
    // is shown.
    val infoActive = npOpen.value || (expanded && shown != null)
    // Reruns when the activity, the opener's opening or the client's now state changes; the live
    // title is updated after the info.
    LaunchedEffect(infoActive, opener.opening, client?.now) {
        updateNowInfo(infoActive, nowInfo, opener, client)
        updateLiveTitle(nowInfo, client)
    }
    // Reruns attachPlayerHooks when the client or platform changes.
    DisposableEffect(client, platform) { attachPlayerHooks(platform, client, this) }

    // rootPx is passed both as the close distance and as the drag travel.
    val scaffold: @Composable () -> Unit = {
        AppFrameScaffold(
            frame, app, platform, library, catalog, client, cls, chrome, density, rootPx, rootPx,
            videoOpen, npOpen, reveal, barTopPx, reduced, signedIn, imeVisible, searchScope,
            searchFocus, itemMenuHost, revealJob, actions, ui, phase, opening, shown, connection,
            nowInfo, moreOpen, sheet, nowScreen, openStation, push, hubSearch, openSection, onTab,
            goBack,
        )
    }
    // Rail layouts put the rail, the scaffold and, when expanded, the pane side by side.
    if (chrome.nav == NavChrome.RAIL) {
        Row(Modifier.fillMaxSize()) {
            FrameNavRail(frame, npOpen, searchScope, onTab, moreOpen, labels = expanded)
            Box(Modifier.weight(1f).fillMaxHeight()) { scaffold() }
            // The pane shows only on an expanded window, while the player is closed and something
            // is shown.
            if (expanded && !npOpen.value && shown != null) {
                Box(Modifier.width(NowPaneWidth).fillMaxHeight()) { NowPlayingPane(nowScreen, rootPx) }
            }
        }
    } else {
        // Tab-bar and other non-rail chrome use the scaffold alone.
        scaffold()
    }
    // The player sheets read the song rating as Now Playing does.
    CompositionLocalProvider(LocalSongRating provides ratingUi) {
        // Composed after the scaffold, so the slide layer and sheets draw above it.
        AppFrameOverlays(
            slideFrame, rootPx, client, sheet, openTarget, npOpen, library, onTab, layerShown, barTopPx,
            reveal, nowScreen, rootPx, playerParts,
        )
    }
    // Every route except the site opener closes the player first; the last callback dismisses the
    // sheet.
    if (moreOpen.value) {
        // Read here because openSite needs the opener, not a composable local.
        val site = LocalSiteOpener.current
        MoreSheet(
            signedIn,
            { screen -> openScreen(push, npOpen, screen) },
            { tab -> selectTab(onTab, npOpen, searchScope, tab) },
            { path -> openPage(push, npOpen, path) },
            { path -> openSite(site, path) },
            { moreOpen.value = false },
        )
    }
    // Later children of the box draw above earlier ones, so the conflict sheet ends on top.
    itemMenuHost.Sheet()
    OcSheetHost()
    platform.ToastHost()
    val prompt = platform.conflictPrompt
    // Shown only while the platform has a prompt.
    if (prompt != null) platform.ConflictSheet(prompt, AnswerConflictReference(platform))
}

/** Width of the Now Playing pane beside the content on an expanded window. */
private val NowPaneWidth = 360.dp

internal fun ScreenContentPlayNow(playback: PlaybackPort?, item: PlayableItem) {
    // A null client makes play-now do nothing.
    if (playback != null) playSingle(playback, item)
}

internal fun ScreenContentSearch(push: (Screen) -> Unit, searchScope: SearchTab, q: String) {
    // Results use the scope current when this entry last composed.
    push(Screen.Results(q, searchScope))
}

@Composable
internal fun ScreenContentEpisode(app: AppGraph, current: Screen, reach: Reachability, push: (Screen) -> Unit, platform: FramePlatform, ep: String, m: Modifier) {
    // Called only from the Show branch, so the cast matches there.
    val slug = (current as Screen.Show).slug
    // Kept per graph so the progress source is not rebuilt on every recomposition.
    val progress = remember(app) { StoreEpisodeProgress(app.store, app::playbackAccount) }
    // Same dependencies as the Episode page, drawn embedded in the show.
    EpisodeScreen(app.episode, slug, ep, reach, push, app.saved, app.jumpBack, app.transcripts, progress, app.storeExecutor, app.uiExecutor, remember { platform.schedule() }, m, linkStartFor = remember(app.links) { app.links::startFor }, linkUsed = remember(app.links) { app.links::used }, embedded = true)
}

@Composable
internal fun ScreenContentAlerts(platform: FramePlatform) {
    // The platform draws its own system alerts row.
    platform.AlertsRow()
}

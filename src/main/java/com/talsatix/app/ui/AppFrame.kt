package com.talsatix.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.ime
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.clearAndSetSemantics
import com.talsatix.app.home.CatalogController
import com.talsatix.app.player.CloseVia
import com.talsatix.app.player.NowShare
import com.talsatix.app.player.PlayerParts
import com.talsatix.app.player.PlayerSheet
import com.talsatix.app.player.VideoSessionHost
import com.talsatix.app.rating.RatingNotice
import com.talsatix.app.rating.SongRatingUi
import com.talsatix.app.station.rememberOpeningFeedback
import com.talsatix.app.store.LibraryController
import com.talsatix.app.theme.ocTestIdRoot
import com.talsatix.shared.auth.SessionState
import com.talsatix.shared.catalog.CatalogStation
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
import com.talsatix.shared.station.StationHint
import com.talsatix.shared.sync.ConnectionState
import com.talsatix.shared.taste.PickKind
import com.talsatix.ui.auth.AuthUi
import com.talsatix.ui.log.UiLog
import com.talsatix.ui.platform.LocalOcBack
import com.talsatix.ui.playback.LocalPlayback
import com.talsatix.ui.strings.OcStr
import kotlinx.coroutines.Job

/**
 * Root composable of the app. The clip and surf takeovers return early, so everything below them,
 * including the player release effect, is only in composition while neither takeover is shown.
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
    val frame = rememberFrameNav { frameNavChanged(app, it) }
    // "More" over-menu, kept across configuration changes.
    val moreOpen = rememberSaveable { mutableStateOf(false) }
    // Whether the player layer is present at all.
    val npOpen = rememberSaveable { mutableStateOf(false) }
    // A plain one-slot array is used rather than Compose state, so writes through this shared
    // reference do not trigger recomposition.
    val expandedFrame = remember { BooleanArray(1) }
    val platform = app.platform
    val playbackNow = LocalPlayback.current
    // Starts a station from the outermost frame so it keeps playing across tab switches.
    val openStationNow = rememberUpdatedState { name: String, station: CatalogStation, hint: StationHint ->
        startStation(playbackNow, app, expandedFrame, npOpen, platform, name, station, hint)
    }
    val openStation = { name: String, station: CatalogStation -> startStationFromCatalog(openStationNow, name, station) }
    val openStationHinted = { name: String, hint: StationHint -> startStationWithHint(openStationNow, name, hint) }
    // The one path every surface routes a screen tap through.
    val push = { screen: Screen -> routeScreen(openStationHinted, frame, screen) }
    val goBack = { frame.back() }
    // Search scope, shared between the hub and the full search page.
    val searchScope = rememberSaveable { mutableStateOf(SearchTab.ALL) }
    val openSection = { section: SiteSection -> routeSiteSection(frame, searchScope, section) }
    val onTab = { tab: Tab -> frame.tap(tab) }
    // Bumped on a hub search tap; the search field watches it to take focus.
    val searchFocus = remember { mutableIntStateOf(0) }
    val hubSearch: (SearchTab) -> Unit = { tab ->
        searchScope.value = tab
        onTab(Tab.HOME)
        searchFocus.intValue++
    }
    // Back pops the frame while there is somewhere to go back to.
    val previous = frame.nav.back()
    // Enabled only while the frame has a previous entry, so at the root the back press is not
    // handled here.
    LocalOcBack.current.Handler(previous != null) { goBack() }
    // True while the keyboard inset has any bottom height in pixels.
    val imeVisible = WindowInsets.ime.getBottom(LocalDensity.current) > 0
    val signedIn = ui.session is SessionState.SignedIn
    // Runs on first composition and again each time the signed-in flag flips.
    LaunchedEffect(signedIn) { platform.onSession(signedIn) }
    // Account id when signed in, otherwise the session state's class name.
    val sessionKey = (ui.session as? SessionState.SignedIn)?.account?.account
        ?: ui.session?.let { it::class.simpleName }
    val bellLabel = if (signedIn) platform.unread.badgeLabel() else null
    LaunchedEffect(bellLabel) {
        UiLog.i("OcInbox", "badge label=${bellLabel ?: "none"}")
    }
    val ratings = app.ratings
    val ratingUi = remember(ratings, actions) { SongRatingUi(ratings, actions.signIn) }
    val ratingNotice = ratings.noticeSeq
    // Rating notices surface as toasts.
    LaunchedEffect(ratingNotice) {
        val key = when (ratings.notice) {
            RatingNotice.NOT_YET -> OcStr.rating_not_yet
            RatingNotice.LIMITED -> OcStr.rating_limited
            RatingNotice.FAILED -> OcStr.rating_failed
            null -> null
        }
        // The sequence is read live. While it is 0 no toast is shown, which covers the first run.
        if (key != null && ratings.noticeSeq > 0) platform.toast(key)
    }
    platform.TuneHost { slug -> tuneHostChanged(frame, platform, catalog, push, slug) }

    // Clip viewer takeover: a full-screen layer with the sheet host on top.
    val frameNav = frame.nav.current
    val clipScreen = frameNav as? Screen.Clip
    // Both conditions are needed: the current screen must be a clip and the platform viewer must
    // be open.
    if (clipScreen != null && platform.clipViewerOpen) {
        val sheets = LocalSheetHost.current
        Box(Modifier.fillMaxSize().ocTestIdRoot(), contentAlignment = Alignment.TopStart) {
            // hide the clip layer from accessibility while a sheet is shown over it
            Box(
                Modifier.fillMaxSize().then(
                    if (sheets.shown) Modifier.clearAndSetSemantics { } else Modifier
                ),
            ) {
                platform.ClipViewer(clipScreen.code) { screen -> clipViewerRoute(platform, goBack, push, screen) }
            }
            OcSheetHost()
        }
        // Returning here skips the player layer, deep-link handling and the effects below for as
        // long as the takeover lasts.
        return
    }

    // Surf takeover: same sheet-host layering as the clip viewer above.
    if (frame.nav.current == Screen.Surf) {
        val sheets = LocalSheetHost.current
        Box(Modifier.fillMaxSize().ocTestIdRoot(), contentAlignment = Alignment.TopStart) {
            Box(
                Modifier.fillMaxSize().then(
                    if (sheets.shown) Modifier.clearAndSetSemantics { } else Modifier
                ),
            ) {
                platform.Surf(
                    catalog,
                    { goBack() },
                    { name: String -> platform.surfController(catalog, name) },
                    // leave the surf and open the full player
                    { goBack(); npOpen.value = true },
                )
            }
            OcSheetHost()
        }
        return
    }

    val client: PlaybackPort? = playbackNow
    // Re-runs when the account id, the session class or the client changes. With no client it does
    // nothing.
    LaunchedEffect(sessionKey, client) {
        client?.accountChanged()
    }

    // Release the player when this frame leaves composition or the client changes.
    DisposableEffect(client) {
        onDispose {
            // Video resources are released only when no item is loaded. Stopping and closing the
            // player window happen in every case.
            if (client == null || client.nowItem() == null) {
                platform.releaseVideoResources()
            }
            client?.stop()
            platform.closePlayerWindow()
        }
    }

    val sheet = rememberSaveable { mutableStateOf<PlayerSheet?>(null) }
    val focusManager = LocalFocusManager.current
    // drop any field focus once the player layer or a sheet takes over
    LaunchedEffect(npOpen.value, sheet.value) {
        // Forced so that a focused field gives up focus even if it would normally keep it.
        if (npOpen.value || sheet.value != null) focusManager.clearFocus(force = true)
    }
    // Player layer reveal progress, 0 (hidden) to 1 (shown).
    val reveal = remember { mutableFloatStateOf(if (npOpen.value) 1f else 0f) }
    val barTopPx = remember { mutableFloatStateOf(0f) }
    val revealJob = remember { mutableStateOf<Job?>(null) }
    // Readers recompose only when reveal crosses zero, not on every animation step.
    val layerShown = remember { derivedStateOf { reveal.floatValue > 0f } }
    val now = client?.now
    val opener = app.stationOpener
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
    val shown: NowState = feedback.shown
    val provisional = feedback.provisional
    val reduced = platform.reducedMotion()
    // Assembled lazily, once per app.
    val playerParts = remember(app) {
        lazy {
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
                { kind: PickKind, first: String, second: String -> playerPick(platform, kind, first, second) },
                platform::togglePlay,
            )
        }
    }
    val detailSlots = LocalDetailSlots.current
    val itemMenuHost = rememberItemMenuHost(
        library,
        detailSlots,
        client?.let { source ->
            { item: PlayableItem, place: QueueWhere, done: (Unit) -> Unit -> queueItemAction(source, item, place, done) }
        },
    )
    val nowShare = remember(detailSlots) {
        NowShare({ item, station -> item.shareDeepLink(station) }) { item, station -> shareNow(detailSlots, item, station) }
    }
    val retryOpening = feedback.retry
    val stopOpening = feedback.stop
    LaunchedEffect(npOpen.value, now?.kind) {
        UiLog.i("OcNowPlaying", "open=${npOpen.value} kind=${now?.kind?.name ?: "NONE"}")
    }
    LaunchedEffect(sheet.value) {
        UiLog.i("OcNowPlaying", "sheet=${sheet.value?.name ?: "NONE"}")
    }
    val close = { via: CloseVia -> closePlayer(reveal, npOpen, via) }
    val openTarget = { target: GoToTarget, name: String -> playerOpenTarget(push, sheet, npOpen, target, name) }
    LocalOcBack.current.Handler(npOpen.value) { close(CloseVia.BACK) }

    // A pending deep link closes the player and sheets, then routes its screen.
    val linkRequest = app.links.pending
    LaunchedEffect(linkRequest) {
        // A null pending link does nothing. Otherwise the link is consumed first, then the sheet,
        // player and More menu are closed before routing.
        val request = linkRequest ?: return@LaunchedEffect
        app.links.consume(request)
        sheet.value = null
        npOpen.value = false
        moreOpen.value = false
        val linked = request.screen
        // A station link starts playback instead of pushing a screen.
        if (linked is Screen.PlayStation) {
            openStationHinted(linked.slug, linked.hint)
            return@LaunchedEffect
        }
        // Up Next is shown as the queue sheet rather than as a frame screen.
        if (linked == Screen.UpNext) {
            sheet.value = PlayerSheet.QUEUE
            return@LaunchedEffect
        }
        val next = frame.nav.openLink(linked)
        // The frame is only replaced when opening the link actually changes the navigation state.
        if (next != frame.nav) {
            UiLog.i("OcNav", "link kind=${kindOf(request.screen)} depth=${next.depth}")
            frame.go(next)
        }
    }
    val nowInfo = app.nowInfo
    // Passes each reachability change to the now-playing info, including the value at first
    // composition.
    LaunchedEffect(connection.reachability) {
        nowInfo.onReachability(connection.reachability)
    }
    val sheetHost = LocalSheetHost.current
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

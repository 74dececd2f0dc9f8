package com.talsatix.app.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.talsatix.app.home.CatalogController
import com.talsatix.app.player.NowInfo
import com.talsatix.app.player.NowShare
import com.talsatix.app.rating.SongRatingUi
import com.talsatix.app.show.EpisodeScreen
import com.talsatix.app.show.StoreEpisodeProgress
import com.talsatix.app.station.StationOpener
import com.talsatix.app.store.LibraryController
import com.talsatix.app.theme.ocTestIdRoot
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.player.NowState
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.PlaybackPort
import com.talsatix.shared.search.SearchTab
import com.talsatix.shared.station.OpenPhase
import com.talsatix.shared.station.Opening
import com.talsatix.shared.sync.ConnectionState
import com.talsatix.shared.sync.Reachability
import com.talsatix.ui.auth.AuthUi
import kotlin.Lazy

@Composable
internal fun AppFrameLocals(
    reduced: Boolean, platform: FramePlatform, barTopPx: androidx.compose.runtime.MutableFloatState,
    reveal: androidx.compose.runtime.MutableFloatState, ratingUi: SongRatingUi, nowInfo: NowInfo,
    client: PlaybackPort?, opener: StationOpener, library: LibraryController,
    sheetHost: SheetHostState, sheet: androidx.compose.runtime.MutableState<SheetHostState?>,
    opening: Opening, phase: OpenPhase, provisional: Boolean, retryOpening: () -> Unit,
    stopOpening: () -> Unit, shown: NowState, nowShare: NowShare,
    playerParts: Lazy<PlayerParts>, npOpen: androidx.compose.runtime.MutableState<Boolean>,
    openTarget: (String, String) -> Unit, openStationHinted: (String, Boolean) -> Unit,
    itemMenuHost: ItemMenuHost, frame: FrameNav, signedIn: Boolean,
    moreOpen: androidx.compose.runtime.MutableState<Boolean>, push: (Screen) -> Unit,
    goBack: () -> Unit, expandedFrame: BooleanArray, searchScope: androidx.compose.runtime.MutableState<SearchTab>,
    onTab: (SearchTab) -> Unit, ui: AuthUi, connection: ConnectionState,
    searchFocus: androidx.compose.runtime.MutableIntState, imeVisible: Boolean,
    app: AppGraph, revealJob: androidx.compose.runtime.MutableState<Any?>,
    openStation: (StationMix, SessionEntry?) -> Unit, actions: YouActions,
    catalog: CatalogController, hubSearch: (String) -> Unit, openSection: (SectionKey) -> Unit,
    close: (Screen) -> Unit, layerShown: State<Boolean>,
) {
    // The item-menu opener and the library controller are provided to the whole frame.
    CompositionLocalProvider(
        LocalItemMenu provides itemMenuHost.opener,
        LocalLibraryController provides library,
    ) {
        // This call sits inside the provider so everything below it can read LocalItemMenu and
        // LocalLibraryController. Its arguments are positional in the same order as
        // AppFrameLayer's parameters.
        AppFrameLayer(
            reduced, platform, barTopPx, reveal, ratingUi, nowInfo, client, opener, library,
            sheetHost, sheet, opening, phase, provisional, retryOpening, stopOpening, shown,
            nowShare, playerParts, npOpen, openTarget, openStationHinted, itemMenuHost, frame,
            signedIn, moreOpen, push, goBack, expandedFrame, searchScope, onTab, ui, connection,
            searchFocus, imeVisible, app, revealJob, openStation, actions, catalog, hubSearch,
            openSection, close, layerShown,
        )
    }
}

@Composable
internal fun AppFrameLayer(
    reduced: Boolean, platform: FramePlatform, barTopPx: androidx.compose.runtime.MutableFloatState,
    reveal: androidx.compose.runtime.MutableFloatState, ratingUi: SongRatingUi, nowInfo: NowInfo,
    client: PlaybackPort?, opener: StationOpener, library: LibraryController,
    sheetHost: SheetHostState, sheet: androidx.compose.runtime.MutableState<SheetHostState?>,
    opening: Opening, phase: OpenPhase, provisional: Boolean, retryOpening: () -> Unit,
    stopOpening: () -> Unit, shown: NowState, nowShare: NowShare,
    playerParts: Lazy<PlayerParts>, npOpen: androidx.compose.runtime.MutableState<Boolean>,
    openTarget: (String, String) -> Unit, openStationHinted: (String, Boolean) -> Unit,
    itemMenuHost: ItemMenuHost, frame: FrameNav, signedIn: Boolean,
    moreOpen: androidx.compose.runtime.MutableState<Boolean>, push: (Screen) -> Unit,
    goBack: () -> Unit, expandedFrame: BooleanArray, searchScope: androidx.compose.runtime.MutableState<SearchTab>,
    onTab: (SearchTab) -> Unit, ui: AuthUi, connection: ConnectionState,
    searchFocus: androidx.compose.runtime.MutableIntState, imeVisible: Boolean,
    app: AppGraph, revealJob: androidx.compose.runtime.MutableState<Any?>,
    openStation: (StationMix, SessionEntry?) -> Unit, actions: YouActions,
    catalog: CatalogController, hubSearch: (String) -> Unit, openSection: (SectionKey) -> Unit,
    close: (Screen) -> Unit, layerShown: State<Boolean>,
) {
    // BoxWithConstraints fills the whole frame, so its content can read the full available size.
    BoxWithConstraints(ocTestIdRoot(Modifier.fillMaxSize())) {
        // Arguments are passed by position in an order that differs from this function's own
        // parameters. Several share a type (barTopPx and reveal, npOpen and moreOpen), so a swap
        // still compiles but wires the wrong state.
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

internal fun ScreenContentPlayNow(playback: PlaybackPort?, item: PlayableItem) {
    // With no playback port this does nothing and reports nothing to the caller.
    playback?.playNow(item)
}

internal fun ScreenContentSearch(push: (Screen) -> Unit, searchScope: SearchTab, q: String) {
    // The query is pushed as given, with no trimming or blank check, so an empty query still opens
    // a results screen.
    push(Screen.Results(q, searchScope))
}

@Composable
internal fun ScreenContentEpisode(app: AppGraph, current: Screen, reach: Reachability, push: (Screen) -> Unit, platform: FramePlatform, ep: String, m: Modifier) {
    // The cast assumes the current screen is a show; any other screen type throws
    // ClassCastException, so call this only while a show is on top.
    val slug = (current as Screen.Show).slug
    // Kept per graph so the progress source is not rebuilt on every recomposition.
    val progress = remember(app) { StoreEpisodeProgress(app.store) { app.settings } }
    // The scheduler is remembered without a key, so it is created once and a later platform value
    // is not picked up. The link callbacks are keyed on app.links, so they keep the same identity
    // across recompositions until the links object changes.
    EpisodeScreen(app.episode, slug, ep, reach, push, app.saved, app.jumpBack, app.transcripts, progress, app.storeExecutor, app.uiExecutor, remember { platform.schedule() }, m, openLink = remember(app.links) { app.links::open }, closeLink = remember(app.links) { app.links::close }, true)
}

@Composable
internal fun ScreenContentAlerts(platform: FramePlatform) {
    platform.AlertsRow()
}

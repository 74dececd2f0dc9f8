package com.talsatix.app.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalDensity
import com.talsatix.app.home.CatalogController
import com.talsatix.app.player.VideoPresentation
import com.talsatix.app.player.videoContentRect
import com.talsatix.app.station.LocalStationOpen
import com.talsatix.app.station.LocalSuggestStation
import com.talsatix.app.store.LibraryController
import com.talsatix.app.theme.LocalOpeningSlug
import com.talsatix.app.theme.LocalReducedMotion
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.nav.Tab
import com.talsatix.shared.player.PlaybackPort
import com.talsatix.shared.search.SearchTab
import com.talsatix.shared.sources.radiobrowser.RbStation
import com.talsatix.shared.station.OpenPhase
import com.talsatix.shared.station.Opening
import com.talsatix.shared.sync.ConnectionState
import com.talsatix.ui.auth.AuthUi

/** The frame's padded content: publishes the video content rect and hosts the frame's entries
 *  inside the scaffold padding with the scroll watcher attached. */
@Composable
private fun FrameContent(
    client: PlaybackPort,
    frame: FrameNav,
    scaffoldBounds: MutableState<Rect?>, // the Scaffold's bounds, used for the video content rect
    itemMenuHost: ItemMenuHost,
    library: LibraryController,
    openStation: (RbStation, Boolean) -> Unit,
    app: AppGraph,
    push: (Screen) -> Unit,
    reduced: Boolean, opening: Opening?, phase: OpenPhase, ui: AuthUi, actions: YouActions,
    connection: ConnectionState, catalog: CatalogController, hubSearch: (SearchTab) -> Unit,
    onTab: (Tab) -> Unit, goBack: () -> Unit, openSection: (String) -> Unit,
    searchFocus: MutableIntState, searchScope: MutableState<SearchTab>, npOpen: MutableState<Boolean>,
    sheet: MutableState<PlayerSheet?>, moreOpen: MutableState<Boolean>, padding: PaddingValues,
) {
    // Keyed on client, so all entries share one ScrollWatch until the playback port itself
    // changes.
    val scrollWatch = remember(client) { ScrollWatch(client) }
    val d = LocalDensity.current
    // Top and bottom scaffold padding in pixels.
    val padPx = d.run {
        // Index 0 is the top padding and index 1 is the bottom padding, the order videoContentRect
        // receives them in.
        doubleArrayOf(
            padding.calculateTopPadding().toPx().toDouble(),
            padding.calculateBottomPadding().toPx().toDouble(),
        )
    }
    // SideEffect runs after every successful composition, so the content rect is re-sent whenever
    // the padding or the scaffold bounds change. Before the bounds are known, null is sent
    // instead.
    SideEffect {
        VideoPresentation.setContent(
            scaffoldBounds.value?.let { videoContentRect(it, padPx[0].toFloat(), padPx[1].toFloat()) }
        )
    }
    // Each entry gets the scaffold padding first and then the shared scroll watcher, so the
    // watcher sees scrolls inside the padded area.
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
    openStation: (RbStation, Boolean) -> Unit, reduced: Boolean, opening: Opening?, phase: OpenPhase,
    ui: AuthUi, actions: YouActions, connection: ConnectionState, catalog: CatalogController,
    hubSearch: (SearchTab) -> Unit, onTab: (Tab) -> Unit, modifier: Modifier, goBack: () -> Unit,
    openSection: (String) -> Unit, searchFocus: MutableIntState, searchScope: MutableState<SearchTab>,
    npOpen: MutableState<Boolean>, sheet: MutableState<PlayerSheet?>, moreOpen: MutableState<Boolean>, screen: Screen,
    key: String,
) {
    // Records the station suggestion and then opens the Create screen. The lambda keeps the same
    // instance until app or push change.
    val suggestStation = remember(app, push) { { s: RbStation -> app.platform.suggestStation(s); push(Screen.Create) } }
    // No opening slug once the open has failed.
    val openingSlug = opening?.takeIf { phase != OpenPhase.FAILED }?.slug
    CompositionLocalProvider(
        LocalItemMenu provides itemMenuHost.opener,
        LocalLibraryController provides library,
        LocalStationOpen provides openStation,
        LocalSuggestStation provides suggestStation,
        LocalExpandedTexts provides rememberExpandedTexts(),
        LocalReducedMotion provides reduced,
        LocalOpeningSlug provides openingSlug,
    ) {
        // Keeps the same lambda instance unless onTab changes.
        val onTabLibrary = remember(onTab) { { onTab(Tab.LIBRARY) } }
        // Reading the state here means a change of search scope recomposes this entry.
        val searchTab = searchScope.value
        ScreenContent(
            screen, ui, actions, connection, library, catalog, app, searchFocus.intValue,
            searchTab, hubSearch, onTabLibrary, push, modifier, key,
            // True only while no overlay (Now Playing, player sheet, More) is open.
            !npOpen.value && sheet.value == null && !moreOpen.value,
            goBack, openSection,
        )
    }
}

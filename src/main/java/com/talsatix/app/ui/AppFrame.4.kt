package com.talsatix.app.ui

import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.unit.dp
import com.talsatix.app.store.LibraryController
import com.talsatix.shared.layout.LayoutClass
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.nav.Tab
import com.talsatix.shared.search.SearchTab
import com.talsatix.shared.sync.ConnectionState
import com.talsatix.shared.sync.Reachability
import kotlinx.coroutines.Job

/**
 * Stores the scaffold's bounds in root coordinates.
 */
private fun publishScaffoldBounds(scaffoldBounds: MutableState<Rect>, coordinates: LayoutCoordinates) {
    scaffoldBounds.value = coordinates.boundsInRoot()
}

@Composable
private fun topBar(
    frame: FrameNav, platform: FramePlatform, connection: ConnectionState, library: LibraryController,
    signedIn: Boolean, cls: LayoutClass, goBack: () -> Unit, searchScope: MutableState<SearchTab>,
    onTab: (Tab) -> Unit, push: (Screen) -> Unit, searchFocus: MutableIntState,
) {
    val current = frame.nav.current
    val shown = frameTitle(frame)
    // Search bumps searchFocus on every tap, so each tap is a new value even when the search tab
    // is already chosen. A signed-out user tapping notifications is sent to the YOU tab instead.
    TopBar(
        title = shown.text,
        appName = if (current is Screen.Root && current.tab == Tab.WAVES) platform.appName() else null,
        titleIsFallback = current is Screen.Book && shown.source == TitleSource.FALLBACK,
        canGoBack = frame.nav.depth > 1,
        showSearch = !(current is Screen.Root && current.tab == Tab.SEARCH),
        isRoot = current is Screen.Root,
        offline = connection.reachability == Reachability.DOWN,
        syncing = current is Screen.Root && current.tab == Tab.LIBRARY && library.syncing,
        unread = if (signedIn) platform.unread else 0,
        leading = frame.barActions[frame.nav.currentKey],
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
    // Cancelled first so a running animation cannot overwrite the dragged value.
    revealJob.value?.cancel()
    // Delta is subtracted, so an upward (negative) drag raises the reveal. With travelPx 200 and
    // delta -50, reveal rises by 0.25, clamped to 0..1.
    reveal.floatValue = (reveal.floatValue - delta / travelPx).coerceIn(0f, 1f)
}

private fun publishBarTop(barTopPx: MutableFloatState, coordinates: LayoutCoordinates) {
    // Root coordinates, the same space as the scaffold bounds.
    barTopPx.floatValue = coordinates.positionInRoot().y
}

/**
 * Fades out over the first half of the reveal.
 */
private fun GraphicsLayerScope.barFade(reveal: MutableFloatState) {
    // Reveal 0.25 gives alpha 0.5; from reveal 0.5 onward the bar stays fully transparent.
    alpha = (1f - reveal.floatValue * 2f).coerceAtLeast(0f)
}

private fun navTab(t: Tab, searchScope: MutableState<SearchTab>, onTab: (Tab) -> Unit) {
    if (t == Tab.SEARCH) {
        // Only the search tab resets its scope; other tabs keep the last scope.
        searchScope.value = SearchTab.ALL
    }
    onTab(t)
}

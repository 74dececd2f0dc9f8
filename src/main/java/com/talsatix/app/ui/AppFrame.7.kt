package com.talsatix.app.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import com.talsatix.app.player.NowLayout
import com.talsatix.app.player.PlayerParts
import com.talsatix.app.player.PlayerSheet
import com.talsatix.app.player.PlayerSheets
import com.talsatix.shared.account.resolveAvatar
import com.talsatix.shared.auth.SignedInAccount
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.nav.Tab
import com.talsatix.shared.player.GoToTarget
import com.talsatix.shared.player.PlaybackPort
import com.talsatix.shared.search.SearchTab
import com.talsatix.ui.platform.SiteOpener

// Overlay layer of the app frame: the slide-frame now-playing screen and the player sheets.
@Composable
internal fun AppFrameOverlays(
    slideFrame: Boolean,
    rootPx: Float,
    client: PlaybackPort?,
    sheetState: MutableState<PlayerSheet>,
    openTarget: (GoToTarget, Any?) -> Unit,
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
    if (slideFrame && (isNpOpen(npOpen) || isLayerShown(layerShown))) {
        // Emitted before the sheets, so when both share a parent the sheets draw over the
        // now-playing layer.
        androidx.compose.foundation.layout.Box(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer {
                    // Position the layer from the root height, bar top and reveal progress.
                    drawRootLayer(rootPx, barTopPx, reveal, this)
                },
            contentAlignment = Alignment.TopStart,
        ) {
            // This overlay always uses the full layout; it keeps showing while the layer is still
            // shown after closing.
            nowScreen(NowLayout.FULL, heightDp)
        }
    }

    // Player sheets, only when a playback client is available.
    if (client != null) {
        // The sheets leave composition whenever the client becomes null, and come back once one is
        // set.
        PlayerSheets(
            client,
            partsOf(playerParts),
            sheetOf(sheetState),
            { setSheetFromPlayer(sheetState, it) },
            { goToFromPlayer(openTarget, it) },
            { closeSheetToLibrary(library, onTab, sheetState, npOpen) },
        )
    }
}

// Closes now playing, then pushes the screen.
private fun openScreen(push: (Screen) -> Unit, npOpen: MutableState<Boolean>, screen: Screen) {
    // Now playing is closed before push runs, so it stays closed even if push throws.
    setNpOpen(npOpen, false)
    push(screen)
}

// Closes now playing and switches tab; the search tab starts on the "all" scope.
private fun selectTab(
    onTab: (Tab) -> Unit,
    npOpen: MutableState<Boolean>,
    searchScope: MutableState<SearchTab>,
    tab: Tab,
) {
    setNpOpen(npOpen, false)
    // Only the search tab resets its scope; other tabs leave the stored scope as it was.
    if (tab == Tab.SEARCH) {
        setSearchScope(searchScope, SearchTab.ALL)
    }
    // The scope is set before the tab switch, so search opens already on the "all" scope.
    onTab(tab)
}

private fun openSite(siteOpener: SiteOpener, path: String) {
    siteOpener.open(path)
}

// Closes now playing, then pushes a page screen for the path.
private fun openPage(push: (Screen) -> Unit, npOpen: MutableState<Boolean>, path: String) {
    setNpOpen(npOpen, false)
    push(Screen.Page(path))
}

@Composable
private fun AccountAvatar(who: SignedInAccount) {
    // The image is resolved against the fixed site base; the initial comes from the display name
    // and username.
    OcAvatar(
        resolveAvatar(who.image, "https://site.example"),
        youInitial(who.displayName, who.username),
        32.dp,
    )
}

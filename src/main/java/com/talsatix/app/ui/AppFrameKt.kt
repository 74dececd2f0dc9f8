package com.talsatix.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import com.talsatix.app.player.NowInfo
import com.talsatix.app.player.NowLayout
import com.talsatix.app.player.NowPlayingScreen
import com.talsatix.app.player.NowShare
import com.talsatix.app.player.PlayerParts
import com.talsatix.app.player.PlayerSheet
import com.talsatix.app.rating.SongRatingUi
import com.talsatix.app.rating.localSongRating
import com.talsatix.app.theme.localReducedMotion
import com.talsatix.shared.nav.Tab
import com.talsatix.shared.player.GoToTarget
import com.talsatix.shared.player.NowState
import com.talsatix.shared.player.PlaybackPort
import com.talsatix.shared.search.SearchTab
import com.talsatix.shared.station.OpenPhase
import com.talsatix.shared.station.Opening
import com.talsatix.shared.station.StationHint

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
    // Reading the lazy value builds the player parts only once this slot composes, which the host
    // allows only when both player and state exist.
    val parts = playerParts.value
    // Any open sheet shields the screen, so `sheetOpen` stays true until the sheet state is set
    // back to null.
    val shield = sheet.value != null
    // Keyed on `onGoTo` so a new callback replaces the cached one. Targets from this screen always
    // pass a null `fromTab`.
    val onGoToRemembered = remember(onGoTo) {
        { t: GoToTarget -> onGoTo(t, null) }
    }
    val onStationOpenRemembered = remember {
        { slug: String, hint: StationHint -> openStationFromHint(slug, hint) }
    }
    // Setting a sheet here makes `shield` true on the next recomposition.
    val onSheetRemembered = remember(sheet) {
        { s: PlayerSheet -> sheet.value = s }
    }
    // The bound reference is rebuilt only when a different `platform` instance arrives.
    val onOpenPlayerRemembered = remember(platform) { platform::openPlayer }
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
    // Both providers wrap the whole screen, so everything under it reads the same rating and
    // reduced-motion values.
    CompositionLocalProvider(
        localSongRating provides rating,
        localReducedMotion provides reducedMotion,
    ) {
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
    val tab = frame.nav.tab
    // The keys are the state holders, not their values, so the lambda reads the current values at
    // tap time without being recreated.
    val onTabRemembered = remember(npOpen, searchScope, onTab) {
        { t: Tab ->
            if (tabTapLeavesNowPlaying(npOpen.value)) {
                // Now Playing is closed before `onTab` runs, so the tab change is handled with the
                // panel already shut.
                npOpen.value = false
            }
            if (t == Tab.SEARCH) {
                // This is reset before `onTab`, so the search tab opens on ALL even if it was
                // already the current tab.
                searchScope.value = SearchTab.ALL
            }
            onTab(t)
        }
    }
    val onMoreRemembered = remember(moreOpen) {
        { moreOpen.value = true }
    }
    NavRail(tab, onTabRemembered, onMoreRemembered, labels)
}

/** "Sonando ahora" como panel lateral. */
@Composable
private fun NowPlayingPane(nowScreen: @Composable (NowLayout, Float) -> Unit, closeDistance: Float) {
    // The pane always uses the PANE layout. Only the close distance comes from the caller.
    nowScreen(NowLayout.PANE, closeDistance)
}

package com.talsatix.app.ui

import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.Density
import com.talsatix.app.home.CatalogController
import com.talsatix.app.player.NowInfo
import com.talsatix.app.player.NowLayout
import com.talsatix.app.player.PlayerSheet
import com.talsatix.app.store.LibraryController
import com.talsatix.shared.layout.FrameChrome
import com.talsatix.shared.layout.LayoutClass
import com.talsatix.shared.layout.NavChrome
import com.talsatix.shared.layout.PlayerChrome
import com.talsatix.shared.nav.Tab
import com.talsatix.shared.player.GoToTarget
import com.talsatix.shared.player.NowState
import com.talsatix.shared.player.PlaybackPort
import com.talsatix.shared.station.OpenPhase
import com.talsatix.shared.station.Opening
import com.talsatix.shared.sync.ConnectionState
import com.talsatix.ui.auth.AuthUi
import kotlinx.coroutines.Job

// Scaffold with top bar, bottom bar and content; when the frame has no tab bar,
// the now-playing screen is drawn over it in the layout the chrome asks for.
@Composable
private fun AppFrameScaffold(
    frame: FrameNav, app: AppGraph, platform: FramePlatform, library: LibraryController,
    catalog: CatalogController, client: PlaybackPort, cls: LayoutClass, chrome: FrameChrome,
    density: Density, heightDp: Float,
    travelPx: Float, videoOpen: Boolean, npOpen: MutableState<Boolean>,
    reveal: MutableFloatState, barTopPx: MutableFloatState,
    reduced: Boolean,
    signedIn: Boolean,
    imeVisible: Boolean,
    searchScope: MutableState<Boolean>,
    searchFocus: MutableIntState,
    itemMenuHost: ItemMenuHost,
    revealJob: MutableState<Job?>,
    actions: YouActions,
    ui: AuthUi,
    phase: OpenPhase,
    opening: Opening,
    shown: NowState,
    connection: ConnectionState,
    nowInfo: NowInfo,
    moreOpen: MutableState<Boolean>,
    sheet: MutableState<PlayerSheet?>,
    nowScreen: @Composable (NowLayout, Float) -> Unit,
    openStation: (String, String) -> Unit,
    push: (String) -> Unit,
    hubSearch: (String) -> Unit,
    openSection: (String) -> Unit,
    onTab: (Tab) -> Unit,
    goBack: () -> Unit,
) {
    // Null until the Scaffold is first laid out, so the content's first composition receives null
    // bounds.
    var scaffoldBounds by remember { mutableStateOf<LayoutCoordinates?>(null) }
    Scaffold(
        modifier = Modifier.onGloballyPositioned { scaffoldBounds = it },
        topBar = {
            AppFrameTopBar(
                frame, platform, connection, library, signedIn, cls, goBack, searchScope,
                onTab, push, searchFocus,
            )
        },
        bottomBar = {
            AppFrameBottomBar(
                frame, imeVisible, chrome, client, cls, travelPx, density, videoOpen, platform,
                npOpen, reduced, searchScope, onTab, moreOpen, sheet, nowInfo, app, revealJob,
                reveal, barTopPx, shown, opening, phase,
            )
        },
    ) { inset ->
        AppFrameContent(
            client, frame, scaffoldBounds, itemMenuHost, library, openStation, app, push,
            reduced, opening, phase, ui, actions, connection, catalog, hubSearch, onTab,
            goBack, openSection, searchFocus, searchScope, npOpen, sheet, moreOpen, inset,
        )
    }
    // Drawn after the Scaffold so it lands on top of it. With a tab bar, no now-playing screen is
    // drawn here.
    if (chrome.nav != NavChrome.TAB_BAR) {
        if (chrome.player == PlayerChrome.NOW_FULL) {
            nowScreen(
                when (cls) {
                    LayoutClass.MEDIUM -> NowLayout.PORTRAIT
                    LayoutClass.COMPACT_HEIGHT -> NowLayout.LANDSCAPE
                    else -> NowLayout.FULL
                },
                heightDp,
            )
        } else if (chrome.player == PlayerChrome.NOW_WIDE) {
            nowScreen(NowLayout.WIDE, heightDp)
        }
    }
}
// Slides the player up from the bar top (or the root bottom) and fades it in as it reveals.
private fun applyRevealGraphics(
    graphicsLayer: GraphicsLayerScope, reveal: MutableFloatState, barTopPx: MutableFloatState,
    rootPx: Float,
) {
    // Offset is the full distance at reveal 0 and zero at reveal 1; a bar top of 0 or less falls
    // back to the root height. With the bar top at 1800px and reveal 0.25, the player sits 1350px
    // down.
    graphicsLayer.translationY =
        (if (barTopPx.value > 0f) barTopPx.value else rootPx) * (1f - reveal.value)
    // Alpha reaches 1 once reveal hits 0.625 (1 / 1.6), so the player is fully opaque before it
    // finishes sliding; reveal 0.5 gives 0.8.
    graphicsLayer.alpha = (reveal.value * 1.6f).coerceAtMost(1f)
}
private fun onPlayerSheetChanged(sheet: MutableState<PlayerSheet?>, it: PlayerSheet?) { sheet.value = it }
private fun openTargetFromSheet(openTarget: (GoToTarget, String) -> Unit, it: GoToTarget) {
    // Every target opened from the sheet carries "SHEET" as its source tag.
    openTarget(it, "SHEET")
}
private fun closeSheetAndShowBookmarks(
    sheet: MutableState<PlayerSheet?>,
    npOpen: MutableState<Boolean>, library: LibraryController,
    onTab: (Tab) -> Unit,
) {
    // Both the sheet and the now-playing screen are closed before the library tab is selected.
    sheet.value = null; npOpen.value = false
    library.showBookmarks(); onTab(Tab.LIBRARY)
}

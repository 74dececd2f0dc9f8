package com.talsatix.app.ui

import androidx.compose.animation.core.animate
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.windowInsetsBottomHeight
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.unit.Density
import com.talsatix.app.player.MiniBar
import com.talsatix.app.player.NowInfo
import com.talsatix.app.player.PlayerSheet
import com.talsatix.app.theme.ocTestId
import com.talsatix.shared.layout.FrameChrome
import com.talsatix.shared.layout.LayoutClass
import com.talsatix.shared.layout.NavChrome
import com.talsatix.shared.layout.PlayerChrome
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.nav.Tab
import com.talsatix.shared.player.NowState
import com.talsatix.shared.player.PlaybackPort
import com.talsatix.shared.station.OpenPhase
import com.talsatix.shared.station.Opening
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Bottom chrome of the frame: the mini player bar, the tab bar and the phone spacer.
@Composable
private fun bottomChrome(
    frame: FrameNav, imeVisible: Boolean, chrome: FrameChrome, client: PlaybackPort?, cls: LayoutClass,
    travelPx: Float, density: Density, videoOpen: Boolean, platform: FramePlatform, npOpen: MutableState<Boolean>,
    reduced: Boolean, searchScope: MutableState<SearchScope?>, onTab: (Tab) -> Unit, moreOpen: MutableState<Boolean>,
    sheet: MutableState<PlayerSheet?>, nowInfo: com.talsatix.app.player.NowInfo, app: AppGraph, revealJob: MutableState<Job?>,
    reveal: androidx.compose.runtime.MutableFloatState, barTopPx: androidx.compose.runtime.MutableFloatState, shown: NowState,
    opening: Opening?, phase: OpenPhase?,
) {
                // The Create screen, and a Page while the keyboard is up, show no bottom chrome.
                val hideChrome = frame.nav.current is Screen.Create ||
                    (frame.nav.current is Screen.Page && imeVisible)
                if (!hideChrome) Column {
                    // Phone tiers with a player bar: the mini bar sits above the tab bar.
                    val phoneBar = chrome.player == PlayerChrome.BAR && client != null &&
                        (cls == LayoutClass.COMPACT || cls == LayoutClass.COMPACT_HEIGHT)
                    // client is checked again because phoneBar's check does not smart-cast client
                    // to non-null for MiniBar below.
                    if (phoneBar && client != null) {
                        // Dragging the mini bar up reveals the now-playing surface; releasing settles
                        // the reveal open or closed.
                        val dragState = rememberDraggableState { delta ->
                            revealJob.value?.cancel()
                            // Dragging up gives a negative delta, so reveal grows. The delta is
                            // scaled by the travel distance, so with travelPx 600 a 150 px upward
                            // drag adds 0.25. Any running settle is cancelled first so the finger
                            // takes over.
                            reveal.floatValue = (reveal.floatValue - delta / travelPx).coerceIn(0f, 1f)
                        }
                        // Settle jobs run in this composition's scope and are cancelled when the
                        // bar leaves composition.
                        val morphScope = rememberCoroutineScope()
                        // Alpha fades as the reveal grows, so reveal 0.3 gives alpha 0.7. barTopPx
                        // keeps the bar's top edge in root coordinates.
                        Box(modifier = Modifier.ocTestId("mini.disc").onGloballyPositioned { c -> barTopPx.floatValue = c.positionInRoot().y }.graphicsLayer { alpha = 1f - reveal.floatValue }
                            .draggable(
                                state = dragState, orientation = Orientation.Vertical, enabled = !npOpen.value,
                                onDragStopped = { velocity ->
                                    val open = reveal.floatValue >= 0.5f || -velocity > travelPx
                                    revealJob.value = morphScope.launch {
                                        // The release opens when reveal is at least 0.5, or when
                                        // the upward fling is faster than travelPx pixels per
                                        // second.
                                        val target = if (open) 1f else 0f
                                        // With reduced motion the reveal jumps straight to the
                                        // target with no animation.
                                        if (reduced) reveal.floatValue = target
                                        else animate(reveal.floatValue, target) { value, _ -> reveal.floatValue = value }
                                        if (open) {
                                            // The video session is closed before now-playing
                                            // opens, as on the tap path.
                                            if (videoOpen) platform.videoSession?.close()
                                            npOpen.value = true
                                            // Reveal returns to 0 once the now-playing flag is
                                            // set, so the mini bar is opaque again and the next
                                            // drag starts from closed. Dragging stays disabled
                                            // while npOpen is true.
                                            reveal.floatValue = 0f
                                        }
                                    }
                                },
                            )) {
                            MiniBar(client, onOpenNowPlaying = { if (videoOpen) platform.videoSession?.close(); npOpen.value = true },
                                ui = shown,
                                // In-flight signal while a station is opening and hasn't failed.
                                opening = opening != null && phase != null && phase != OpenPhase.FAILED,
                            )
                        }
                    }
                    // The tab bar takes precedence. The phone spacer and the plain mini bar only
                    // appear without it.
                    if (chrome.nav == NavChrome.TAB_BAR) {
                        TabBar(active = frame.nav.tab, onSelect = { selected ->
                            searchScope.value = null
                            onTab(selected)
                        }, onPlayerTab = { moreOpen.value = true })
                    } else if (phoneBar) {
                        // Spacer painted like the mini bar that keeps content clear of the system
                        // navigation bar.
                        Box(modifier = Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surfaceVariant).windowInsetsBottomHeight(WindowInsets.navigationBars))
                    } else if (chrome.player == PlayerChrome.BAR && client != null) {
                        // On wider tiers the mini bar has no drag-to-reveal, and its queue control
                        // opens the sheet instead.
                        MiniBar(client, onOpenNowPlaying = {
                            if (videoOpen) platform.videoSession?.close()
                            npOpen.value = true
                        }, queueOnTab = true, onOpenQueue = {
                            // The queue button opens the Queue tab of the player sheet.
                            sheet.value = PlayerSheet.QUEUE
                        }, artwork = nowInfo.live.view?.onAir?.artwork, skipUi = app.skip.ui,
                        )
                    }
                }
}

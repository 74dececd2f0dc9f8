/*
 * Runs the Surf screen: a vertically paged feed of items for one wave, with a wave switcher, a
 * per-page action rail and an autoplay countdown driven by a SurfController. SurfScreen starts the
 * controller with the catalog's media, wave and seed pages. It feeds playback's now state and the
 * pager's settled page into the controller, and runs the autoplay clock by calling tickAdvance
 * after each advanceDelayMs. The pager is rebuilt whenever the controller's epoch changes, and it
 * performs the page moves the controller issues through advance.moveSeq. Wave changes from swipes,
 * keys, accessibility actions and the wave sheet all go through selectSurfWave, which updates the
 * catalog before the controller. Each page is drawn by SurfPageView, whose ring is chosen by
 * surfRingMode and then capped in time by rememberBoundedRing.
 */
package com.talsatix.app.surf

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.systemGestures
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.talsatix.app.home.CatalogController
import com.talsatix.app.home.waveLabel
import com.talsatix.app.player.NowRing
import com.talsatix.app.player.NowRingMode
import com.talsatix.app.theme.LocalReducedMotion
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocClickable
import com.talsatix.app.theme.ocScrim
import com.talsatix.app.theme.ocTestId
import com.talsatix.app.theme.ocTestIdRoot
import com.talsatix.app.tune.waveBrush
import com.talsatix.app.ui.Artwork
import com.talsatix.app.ui.LocalSheetHost
import com.talsatix.shared.catalog.SurfPage
import com.talsatix.shared.catalog.WaveDrag
import com.talsatix.shared.catalog.nextWave
import com.talsatix.shared.catalog.stationLogoFallback
import com.talsatix.shared.catalog.waveIds
import com.talsatix.shared.player.NowState
import com.talsatix.shared.player.PlaybackPort
import com.talsatix.ui.icons.OcIcon
import com.talsatix.ui.icons.ocIcon
import com.talsatix.ui.log.UiLog
import com.talsatix.ui.playback.LocalPlayback
import com.talsatix.ui.strings.OcPlural
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocPlural
import com.talsatix.ui.strings.ocString
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * The Surf shell: a vertical pager over [controller]'s page stream, the top row with the wave chip,
 * the wave sheet, and leaving Surf. Keyboard and wheel input are wired only when [keyboard] is set;
 * without reduced motion the pager animates its controller-issued moves.
 */
@Composable
internal fun SurfScreen(
    controller: SurfController,
    catalog: CatalogController,
    onClose: () -> Unit,
    onTune: ((String) -> Unit)?,
    modifier: Modifier = Modifier,
    warningMs: Long = 5000L,
    onShareSite: ((String, String) -> Unit)? = noShareSite,
    keyboard: Boolean = false,
    ring: Boolean = false,
    keysBlocked: Boolean = false,
    onKeepListening: (() -> Unit)? = null,
) {
    // Holding the playback port in updated state lets the long-lived effects, key handlers and
    // page lambdas read the current port without restarting when LocalPlayback changes.
    val playbackState = rememberUpdatedState(LocalPlayback.current)
    val playback by playbackState
    // With reduced motion, pager moves jump instead of animating, the now ring stays at REST, and
    // a cancelled wave swipe is reset without animation.
    val animated = !LocalReducedMotion.current

    // ── lifecycle: enter on first frame, leave on disposal ───────
    LaunchedEffect(controller) {
        // Enter with the catalog's current media and wave; the opening item plays through the
        // owned playback port once it is available.
        val warmTarget = PlaybackWarmTarget(playback = playbackState)
        // Runs once per controller. The play callback reads the port at call time, so a null port
        // at that moment means nothing is played. The warm target holds the State and not the port
        // itself, so a port that turns up later is still seen.
        controller.enter(
            catalog.currentMedia,
            catalog.currentWave,
            catalog.surfSeedPages(),
            warningMs,
            warmTarget,
        ) { items, index -> playback?.play(items, index) }
    }
    // Push external playback facts into the controller.
    LaunchedEffect(controller) {
        // snapshotFlow emits only when the value changes, so the controller gets each distinct now
        // state once. It gets null while no playback port is present.
        snapshotFlow { playback?.now }
            .collect { now -> controller.onNow(now) }
    }
    // The autoplay clock.
    LaunchedEffect(controller) {
        // The delay is read again on every pass, so the controller can change the pacing between
        // ticks. The loop ends only when the effect is cancelled, which happens when the
        // controller changes or Surf leaves composition.
        while (true) {
            delay(controller.advanceDelayMs())
            controller.tickAdvance()
        }
    }
    // Disposal is tied to the controller key, so swapping controllers disposes the old one before
    // the new one's effects start.
    DisposableEffect(controller) { surfDisposeEffect(controller) }

    val ui = controller.ui
    // The sheet flag is kept as MutableState and not only as a delegate, because pickWave and
    // closeSheetAndTune receive the holder and close the sheet through it.
    val sheetState = remember { mutableStateOf(false) }
    var sheet by sheetState
    // Also reports the initial closed state once on entry. A sheet of the host over Surf (the Tune
    // sheet, passed as blocked keys) holds it the same way.
    LaunchedEffect(sheet, keysBlocked) { controller.setSheet(sheet || keysBlocked) }
    // All wave changes funnel through this lambda. rememberWaveSwipe reads it through updated
    // state, so rebuilding it on each composition does not reset the swipe handler.
    val changeWave = { id: String -> selectSurfWave(catalog, controller, id) }
    val swipe = rememberWaveSwipe(ui, changeWave)

    // This stays null until the first pager's SideEffect has run. Until then moveToPage returns
    // without doing anything, so early page keys are ignored.
    val pagerHolder = remember { mutableStateOf<PagerState?>(null) }
    val keyboardFocus = remember { FocusRequester() }
    val keyScope = rememberCoroutineScope()
    // The layout direction is passed to surfKeyAction, so the key-to-action mapping can differ
    // between left-to-right and right-to-left layouts.
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    // The wheel gate is remembered so that its state survives recompositions while the wheel
    // reader keeps running.
    val gate = remember { WheelGate() }

    // Read at keypress time so the handlers see the latest values without being rebuilt.
    val closeNow = rememberUpdatedState(onClose)
    val blocked by rememberUpdatedState(keysBlocked)
    // Both the wave sheet and a host sheet count as open here. Keys and the wheel are ignored
    // whenever either one is showing.
    val sheetOpen = rememberUpdatedState(sheet || blocked)
    // Every keyboard and wheel action lands in onSurfKeyAction. All the state it needs is passed
    // as holders or remembered objects, so a copy of this lambda captured earlier still acts on
    // current values.
    val act = { action: SurfKeyAction ->
        onSurfKeyAction(pagerHolder, swipe, controller, keyScope, animated, playbackState, closeNow, action)
    }

    // Keys and wheel input only when a keyboard drives Surf. Focus is asked for again once the
    // last sheet has gone, as a sheet drops focus when it opens.
    val sheetShown = LocalSheetHost.current.shown
    // Keyed on sheetShown, so closing the last host sheet restarts the effect and focus goes back
    // to the Surf root, which brings key handling back.
    if (keyboard) LaunchedEffect(controller, sheetShown) { if (!sheetShown) keyboardFocus.requestFocus() }
    // When there is no keyboard the plain Modifier leaves touch-only Surf without focus, key or
    // wheel handling. Otherwise the focus requester, key handler and focusable share one chain, so
    // requestFocus targets the node that receives the keys.
    val rootInput = if (!keyboard) Modifier else Modifier
        .focusRequester(keyboardFocus)
        .onKeyEvent { event ->
            // The wave sheet's own rows own key events while open; swallowing them here would
            // break sheet navigation.
            if (event.type != KeyEventType.KeyDown || sheetOpen.value) return@onKeyEvent false
            // Any held Ctrl, Alt or Meta key is collapsed into a single flag. When no action maps
            // to the key, the event is left unhandled so other handlers can still act on it.
            val action = surfKeyAction(
                event.key,
                rtl,
                event.isCtrlPressed || event.isAltPressed || event.isMetaPressed,
            ) ?: return@onKeyEvent false
            act(action)
            // Returning true consumes the key, so a mapped key does not also reach handlers
            // further out.
            true
        }
        .focusable()
        .pointerInput(Unit) {
            // The pointerInput block is keyed on Unit and starts only once, so the wheel reader
            // keeps the first act lambda and gate. It reads sheetOpen through State so that the
            // sheet check stays current.
            awaitPointerEventScope {
                pageOnWheel(gate, act, sheetOpen)
            }
        }

    // rootInput is chained after the background, so focus, key and wheel handling cover the whole
    // Surf area, including the overlays drawn inside this Box.
    Box(
        modifier = modifier.fillMaxSize().ocTestIdRoot().ocTestId("surf.root")
            .background(MaterialTheme.colorScheme.background).then(rootInput),
        contentAlignment = Alignment.TopStart,
    ) {
        // A new stream epoch starts a fresh pager.
        key(ui.epoch) {
            // The page count is read through a lambda at call time, so pages the controller
            // appends show up without rebuilding the pager state.
            val pager = rememberPagerState(pageCount = { controller.ui.pages.size })
            // Expose the pager so the key handler reads the current page at keypress time.
            SideEffect { pagerHolder.value = pager }

            // Pager settle → feed the settled page into the controller.
            LaunchedEffect(pager) {
                // Only distinct settled pages are emitted, so settle runs once for each landing
                // and not during the drag.
                snapshotFlow { pager.settledPage }.collect { page ->
                    controller.settle(page)
                }
            }

            // Controller-issued page moves: wait until the pager is at rest, then scroll to the
            // carried destination unless the user already moved away from its origin. The effect
            // keys on the move's sequence number so two moves to the same target both run.
            val moveSeq = ui.advance.moveSeq
            // The effect is restarted by a new pager (a new epoch) or a new sequence number.
            // Restarting cancels a running scroll, and the finally block below then reports it.
            LaunchedEffect(pager, moveSeq) {
                val move = controller.ui.advance
                // A negative moveTo means the controller has no pending move.
                if (move.moveTo < 0) return@LaunchedEffect
                // This suspends until the pager is not scrolling, so a controller move never
                // fights a finger that is still dragging.
                snapshotFlow { pager.isScrollInProgress }.first { !it }
                // For example, with moveFrom 3 and moveTo 4 but the user resting on page 5, the
                // move is dropped and reported as interrupted.
                if (pager.settledPage != move.moveFrom) {
                    // User intent interrupted the move at rest.
                    controller.advanceDone(true)
                    return@LaunchedEffect
                }
                // The finally block also runs on cancellation, for example when a newer move or
                // epoch restarts the effect. The controller therefore always receives exactly one
                // advanceDone per move that passes the checks above.
                try {
                    if (animated) pager.animateScrollToPage(move.moveTo)
                    else pager.scrollToPage(move.moveTo)
                } finally {
                    // A move that did not land on its target counts as interrupted, also on cancellation.
                    controller.advanceDone(pager.currentPage != move.moveTo)
                }
            }

            // One page beyond the viewport is composed on each side, so neighbouring pages exist
            // while unsettled. surfPagerPage uses settledPage to keep their countdown and ring
            // inactive. The keys follow page ids, so composed page state moves with its item when
            // pages shift.
            VerticalPager(
                state = pager,
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer { applyWaveSwipeLayer(swipe) },
                beyondViewportPageCount = 1,
                key = { page -> controller.pageKey(page) },
            ) { page ->
                surfPagerPage(
                    controller, pager, ring, animated, swipe, onShareSite ?: noShareSite, warningMs,
                    onKeepListening, playbackState, page,
                )
            }
        }

        // Drawn over the pager only while there are no pages. The loading flag picks between the
        // loading text and the empty text.
        if (ui.pages.isEmpty()) {
            val label = if (ui.loading) OcStr.home_loading else OcStr.surf_empty
            val message = ocString(label)
            Text(
                text = message,
                color = MaterialTheme.colorScheme.onBackground,
                style = MaterialTheme.typography.bodyLarge,
                modifier = Modifier.align(Alignment.Center).padding(OcDimens.screenPadding),
            )
        }

        // --- top row: wave chip + leave -----------
        TopRow(
            ui.wave,
            { sheet = true },
            onClose,
            Modifier.align(Alignment.TopStart),
        )
        // The chip shows the target wave while a swipe drags and after it commits. The 0.7 s timer
        // in rememberWaveSwipe clears it.
        val chip = swipe.chip
        if (chip != null) WaveChip(chip, Modifier.align(Alignment.Center))
    }

    // When onTune is null the sheet gets no tune action. Otherwise tuning first closes the sheet
    // and then tunes to the current wave.
    if (sheet) {
        WaveSheet(
            ui.wave,
            { sheet = false },
            onTune?.let { tune -> { closeSheetAndTune(tune, ui, sheetState) } },
            { id -> pickWave(ui, changeWave, sheetState, id) },
        )
    }
}

/** A circular, icon-only button on the side rail. */
@Composable
private fun RailButton(
    icon: OcIcon,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    state: Boolean? = null,
) {
    // Announce the on/off state, not just a tint.
    val stateText = state?.let { ocString(if (it) OcStr.surf_on else OcStr.surf_off) }
    // A non-null state turns the button into a checkbox-role toggle with an on/off description and
    // a primary tint. A null state keeps it a plain button.
    Box(
        modifier
            .clip(CircleShape)
            .background(ocScrim())
            .ocClickable(label, role = if (state == null) Role.Button else Role.Checkbox, onClick = onClick)
            // Only toggle buttons carry state semantics; plain buttons rely on their role.
            .then(
                if (state == null) Modifier
                else Modifier.semantics {
                    // stateText is non-null exactly when state is non-null, so inside this branch
                    // the description is always set.
                    stateText?.let { stateDescription = it }
                    toggleableState = ToggleableState(state)
                },
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The icon has no description of its own, because the clickable already carries the label.
        Icon(
            ocIcon(icon),
            contentDescription = null,
            modifier = Modifier.size(OcDimens.railIcon),
            tint = if (state == true) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onBackground,
        )
    }
}

/**
 * Draws one Surf page: a blurred artwork backdrop, the centred art with an optional scan or now
 * ring, the keep-listening card, the title block and the right-hand action rail. countdown is true
 * only for the settled page. That single page shows the scan ring, the spoken countdown and the
 * running ring animation, while its composed neighbours show plain art or a resting ring.
 */
@Composable
private fun SurfPageView(
    page: SurfPage,
    index: Int,
    ui: SurfUi,
    controller: SurfController,
    swipe: WaveSwipeState,
    countdown: Boolean,
    onShareSite: (String, String) -> Unit,
    warningMs: Long = 5000L,
    ringMode: NowRingMode? = null,
    onKeepListening: (() -> Unit)? = null,
) {
    // Positions are 1-based for the reader: index 2 of 10 pages reads as position 3 of 10.
    val position = ocString(OcStr.surf_position, index + 1, ui.pages.size)

    val shareLabel = ocString(OcStr.surf_share)

    val nextLabel = ocString(OcStr.surf_next_wave)
    val previousLabel = ocString(OcStr.surf_previous_wave)
    // The semantics lambda is remembered on its inputs, so the page's semantics block is not
    // replaced on every recomposition.
    val pageSemantics: SemanticsPropertyReceiver.() -> Unit = remember(position, nextLabel, previousLabel, swipe) {
        { surfPageSemantics(position, nextLabel, previousLabel, swipe) }
    }

    // Controller callbacks remembered per controller so the children get stable lambdas.
    val scanClock = remember(controller) { controller::scanClockMs }
    val toggleAuto = remember(controller) { controller::toggleAuto }
    val like = remember(controller) { controller::like }
    val notForMe = remember(controller) { controller::notForMe }
    // The controller is told first, then the host's optional callback runs.
    val keepListening = remember(controller, onKeepListening) {
        { controller.keepListening(); onKeepListening?.invoke(); Unit }
    }

    // The page Box is not merged, so the rail buttons and the card keep their own accessibility
    // nodes, while the page node adds the position and the wave actions.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .clipToBounds()
            // Page semantics: position and the next/previous wave labels.
            .semantics(mergeDescendants = false, properties = pageSemantics),
        contentAlignment = Alignment.TopStart,
    ) {
        // Blurred full-bleed copy of the artwork behind the page.
        Artwork(
            url = page.artwork,
            contentDescription = null,
            modifier = Modifier.fillMaxSize().blur(OcDimens.surfBlur),
        )
        // Readability scrim over the backdrop.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(ocScrim()),
        )

        // Swipe layer for moving between waves.
        Box(modifier = Modifier.fillMaxSize().waveSwipe(swipe.handler))

        // systemBarsPadding and the extra top padding keep the content below both the status bar
        // and the top row that is drawn over the pager.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .systemBarsPadding()
                // Clear the floating top bar: touch-target height plus a gap.
                .padding(top = OcDimens.minTouch + OcDimens.gap),
            verticalArrangement = Arrangement.Top,
        ) {
            // The art area takes all the height left over after the card and meta block, and the
            // art is centred within it.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(horizontal = OcDimens.screenPadding),
                contentAlignment = Alignment.Center,
            ) {
                // A negative remainingMs means no scan is pending. The scan ring then shows only
                // on the countdown page when remainingMs is zero or more.
                val scan = ui.advance
                val scanShowing = countdown && scan.remainingMs >= 0L
                // Plain art appears only when there is neither a now ring nor a visible scan.
                // Otherwise the art shares a larger square with the ring.
                if (ringMode == null && !scanShowing) {
                    // No ring: plain framed artwork.
                    Artwork(
                        url = page.artwork,
                        contentDescription = null,
                        modifier = Modifier
                            .widthIn(max = OcDimens.surfArtMax)
                            .fillMaxWidth()
                            .aspectRatio(1f)
                            .clip(RoundedCornerShape(OcDimens.cardCorner)),
                        fit = page.logo,
                        fallbackUrl = if (page.logo) stationLogoFallback(page.artwork) else null,
                    )
                } else {
                    // Art and ring share one square; the art is inset by the ring pad.
                    Box(
                        modifier = Modifier
                            .widthIn(max = OcDimens.surfArtMax + OcDimens.nowRingPad * 2)
                            .fillMaxWidth()
                            .aspectRatio(1f),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // The ring fills the square that is widened by twice the ring pad, and the
                        // art below is inset by that pad, so the ring surrounds the art.
                        val ringMod = Modifier.fillMaxSize()

                        // The countdown ring takes the slot while scanning; otherwise the now ring, if any.
                        if (scanShowing) {
                            // The clock is passed as a function, so the ring and its semantics
                            // read the current time themselves instead of the value from this
                            // composition.
                            SurfScanRing(
                                advance = scan,
                                warningMs = warningMs,
                                nowMs = scanClock,
                                modifier = ringMod.scanRingSemantics(scan, scanClock),
                            )
                        } else if (ringMode != null) {
                            // Keyed by page index, so each page starts its own bounded opening
                            // timer.
                            NowRing(
                                mode = rememberBoundedRing(ringMode, index),
                                modifier = ringMod,
                            )
                        }

                        // The art is drawn after the ring and so sits on top of the inset area.
                        // The corner radius follows ringMode only, so during a scan without a now
                        // ring the corner is cardCorner.
                        Artwork(
                            url = page.artwork,
                            contentDescription = null,
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(OcDimens.nowRingPad)
                                // Now-ring corner inside the ring; otherwise cardCorner.
                                .clip(RoundedCornerShape(if (ringMode != null) OcDimens.nowArtCorner else OcDimens.cardCorner)),
                            fit = page.logo,
                            fallbackUrl = if (page.logo) stationLogoFallback(page.artwork) else null,
                        )
                    }
                }
            }

            // Keep-listening card one gap under the art.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = OcDimens.gap),
                contentAlignment = Alignment.TopStart,
            ) {
                // Scan data is passed only on the countdown page, so the other pages' cards never
                // speak a countdown.
                KeepListeningCard(
                    wave = ui.wave,
                    scan = ui.advance.takeIf { countdown },
                    nowMs = scanClock,
                    onKeep = keepListening,
                )
            }

            // Scrim-backed meta block; the end inset keeps it clear of the rail.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(ocScrim())
                    .padding(
                        start = OcDimens.gap,
                        top = OcDimens.gap,
                        end = OcDimens.gap + OcDimens.minTouch + OcDimens.gap,
                        bottom = OcDimens.gap,
                    ),
                verticalArrangement = Arrangement.spacedBy(OcDimens.smallGap),
            ) {
                // Shown only while picks remain. The count is passed twice: once to choose the
                // plural form and once as the format argument.
                if (ui.picksLeft > 0) {
                    val picksLeftLabel = ocPlural(
                        OcPlural.surf_picks_left,
                        ui.picksLeft,
                        ui.picksLeft,
                    )
                    Text(
                        text = picksLeftLabel,
                        style = MaterialTheme.typography.labelLarge,
                        color = MaterialTheme.colorScheme.primary,
                    )
                }
                Text(
                    text = page.title,
                    style = MaterialTheme.typography.headlineSmall,
                    color = MaterialTheme.colorScheme.onBackground,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                )
                page.subtitle?.let { subtitle ->
                    Text(
                        text = subtitle,
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }

        // Action rail, vertically centered on the right edge; scrolls on short windows.
        // Like/Not-for-me only appear for a station, Share only when the page has a site.
        Column(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .systemBarsPadding()
                .padding(end = OcDimens.smallGap)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(OcDimens.smallGap),
        ) {
            RailButton(
                icon = OcIcon.auto_surf,
                label = ocString(OcStr.surf_auto),
                onClick = toggleAuto,
                state = ui.advance.on,
            )
            // A page without a station id shows neither Like nor Not-for-me. The liked and nope
            // sets decide each toggle's on state.
            page.stationId?.let { stationId ->
                RailButton(
                    icon = OcIcon.heart,
                    label = ocString(OcStr.surf_like),
                    onClick = like,
                    state = stationId in ui.liked,
                )
                RailButton(
                    icon = OcIcon.thumbs_down,
                    label = ocString(OcStr.surf_not_for_me),
                    onClick = notForMe,
                    state = stationId in ui.nope,
                )
            }
            // A page without a site shows no Share button.
            page.site?.let { site ->
                // Remembered per site and label.
                val shareOnClick = remember(site, shareLabel, onShareSite) {
                    { onShareSite(site, shareLabel) }
                }
                RailButton(
                    icon = OcIcon.share,
                    label = shareLabel,
                    onClick = shareOnClick,
                )
            }
        }
    }
}

/**
 * Wave-tinted "keep listening" card, with a spoken countdown to the next scan
 * ("next scan in Ns") when a scan is pending.
 */
@Composable
private fun KeepListeningCard(
    wave: String,
    scan: SurfAdvanceUi?,
    nowMs: () -> Long,
    onKeep: () -> Unit,
) {
    // Renders the keep-listening button on a wave-tinted background. While a scan is pending, it
    // carries the spoken seconds-left as its state description.
    val keepLabel = ocString(OcStr.surf_keep_listening)
    // Computed during composition from nowMs() at that moment, so the spoken text changes only
    // when this card recomposes. A negative remaining time is clamped to zero first, so it is
    // never spoken as negative.
    val spokenCountdown: String? = scan?.takeIf { it.remainingMs >= 0L }?.let { s ->
        val left = scanLeftMs(s, nowMs()).coerceAtLeast(0L)
        val seconds = scanSpokenSeconds(left)
        ocPlural(OcPlural.surf_next_in, seconds, seconds)
    }

    // Two positional radii set only the top-start and top-end corners, so only the top edge is
    // rounded.
    val clipShape = RoundedCornerShape(OcDimens.nowArtCorner, OcDimens.nowArtCorner)
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = OcDimens.minTouch + OcDimens.smallGap)
            .clip(clipShape)
            .background(waveBrush(wave), alpha = 0.85f)
            .ocClickable(keepLabel, Role.Button, onKeep)
            .semantics(
                mergeDescendants = false,
                properties = remember<SemanticsPropertyReceiver.() -> Unit>(spokenCountdown) {
                    { if (spokenCountdown != null) stateDescription = spokenCountdown }
                },
            )
            .padding(horizontal = OcDimens.screenPadding),
        contentAlignment = Alignment.Center,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(OcDimens.smallGap),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                painter = ocIcon(OcIcon.headphones),
                contentDescription = null,
                modifier = Modifier.size(OcDimens.railIcon),
                tint = MaterialTheme.colorScheme.onBackground,
            )
            Text(
                text = keepLabel,
                style = MaterialTheme.typography.titleMedium.copy(
                    fontWeight = FontWeight.Bold,
                    // Scrim shadow keeps the label legible over the wave gradient.
                    shadow = Shadow(
                        color = ocScrim(),
                        offset = Offset(0f, 1f),
                        blurRadius = 6f,
                    ),
                ),
                color = MaterialTheme.colorScheme.onBackground,
                maxLines = 1,
            )
        }
    }
}

/** Pill on a scrim showing the wave's dot and its label. */
@Composable
private fun WaveChip(wave: String, modifier: Modifier) {
    // The label is computed once and used both for the visible text and for the merged node's
    // description.
    val label = waveLabel(wave)
    Row(
        modifier = modifier
            .clip(CircleShape)
            .background(ocScrim())
            .ocTestId("surf.wavechip")
            .padding(horizontal = OcDimens.screenPadding, vertical = OcDimens.gap)
            // Merge the chip into a single accessibility node described by its label.
            .semantics(mergeDescendants = true) {
                contentDescription = label
            },
        horizontalArrangement = Arrangement.spacedBy(OcDimens.gap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        WaveDot(wave)
        Text(
            text = label,
            style = MaterialTheme.typography.titleMedium,
            color = MaterialTheme.colorScheme.onBackground,
        )
    }
}

/**
 * Builds the wave swipe machinery: a horizontal offset animation, the wave chip with its 0.7 s
 * clear timer, a drag handler and a step entry used by keys and accessibility actions. The handler
 * is remembered once, so it reads the UI and the change callback through updated state.
 */
@Composable
private fun rememberWaveSwipe(ui: SurfUi, changeWave: (String) -> Unit): WaveSwipeState {
    val animated = !LocalReducedMotion.current
    val scope = rememberCoroutineScope()
    val haptic = LocalHapticFeedback.current
    val density = LocalDensity.current
    val layoutDirection = LocalLayoutDirection.current
    val gestures = WindowInsets.systemGestures
    // The horizontal drag offset in pixels, applied to the pager's graphics layer through
    // WaveSwipeState.
    val offset = remember { Animatable(0f) }
    // 切浪浮层：选中的浪名，0.7s 后清掉
    val chip = remember { mutableStateOf<String?>(null) }
    // 每次变更都重启 0.7s 倒计时；为 0 时不清浮层
    val chipTick = remember { mutableIntStateOf(0) }
    val uiState = rememberUpdatedState(ui)
    val onChangeWave = rememberUpdatedState(changeWave)
    LaunchedEffect(chipTick.intValue) {
        if (chipTick.intValue == 0) return@LaunchedEffect
        delay(700)
        chip.value = null
    }
    // The wave order is read once and reused by every drag, commit and step.
    val ids = remember { waveIds().toList() }
    // handler 只建一次，回调经由 State 读最新值
    val handler = remember {
        // A swipe is ignored as busy while the current wave is loading. The system-gesture insets
        // on the left and right are passed in pixels. The commit distance is 96 dp and the commit
        // velocity 600 dp, both converted to pixels with the current density.
        WaveSwipeHandler(
            busy = { uiState.value.loading },
            edgeLeft = { gestures.getLeft(density, layoutDirection).toFloat() },
            edgeRight = { gestures.getRight(density, layoutDirection).toFloat() },
            distance = { with(density) { 96.dp.toPx() } },
            velocity = { with(density) { 600.dp.toPx() } },
            onFollow = { dx -> onWaveDragged(chip, ids, scope, uiState, offset, dx) },
            onEnd = { drag ->
                scope.onWaveDragResult(chip, ids, haptic, chipTick, uiState, onChangeWave, offset, animated, drag)
            },
        )
    }
    // 步进入口：任一依赖变化就重建
    val step = remember(
        uiState, ids, haptic, onChangeWave, scope, offset,
    ) {
        { forward: Boolean ->
            stepWave(uiState, ids, haptic, chip, chipTick, scope, onChangeWave, offset, forward)
        }
    }
    // The state object is remembered without keys, so it keeps the same handler, offset and chip
    // for as long as this composable stays composed.
    return remember { WaveSwipeState(handler, offset, chip, step) }
}

/** ONE decision for the now ring: animate only the LIVE player at rest, AND only while the surface is real. */
fun surfRingMode(
    animated: Boolean,
    settled: Boolean,
    hasPlayer: Boolean,
    now: NowState?,
    owns: Boolean,
): NowRingMode =
    when {
        // Rule order matters, and the first matching rule wins. For example, with animated and
        // settled true, a player present, not owned, and now.playing true, the last rule gives
        // OPENING. The same now owned gives LEVELS.
        !animated || !settled || !hasPlayer -> NowRingMode.REST
        // When Surf owns the now state, an error rests the ring, buffering opens it, playing shows
        // levels and any other owned state rests it.
        owns && now?.error == true -> NowRingMode.REST
        owns && now?.buffering == true -> NowRingMode.OPENING
        owns && now?.playing == true -> NowRingMode.LEVELS
        owns -> NowRingMode.REST
        // When Surf does not own the now state, the ring rests on an error and otherwise shows
        // OPENING, including when now is null.
        now?.error == true -> NowRingMode.REST
        else -> NowRingMode.OPENING
    }

/**
 * Caps how long the opening animation lasts: at 9 s it stays OPENING, at 15 s it becomes SLOW, and
 * from 30 s on it is REST. Modes other than OPENING pass through unchanged.
 */
fun boundedRingMode(mode: NowRingMode, openingMs: Long): NowRingMode =
    when (mode) {
        NowRingMode.OPENING ->
            when {
                openingMs < 10_000L -> NowRingMode.OPENING
                openingMs < 30_000L -> NowRingMode.SLOW
                else -> NowRingMode.REST
            }
        else -> mode
    }

/** One bounded opening sequence per focused page; it restarts only when the page or the opening state changes. */
@Composable
private fun rememberBoundedRing(mode: NowRingMode, page: Int): NowRingMode {
    // Both the elapsed state and the timer are keyed on the page and on whether the mode is
    // OPENING. Leaving OPENING and coming back resets elapsed to 0 and starts the timer again.
    val buffering = mode == NowRingMode.OPENING
    var elapsed by remember(page, buffering) { mutableStateOf(0L) }
    LaunchedEffect(page, buffering) {
        if (buffering) {
            // Elapsed jumps in two steps, to 10 s and then to 30 s, matching the two bounds in
            // boundedRingMode. Values in between are never stored.
            delay(10_000L)
            elapsed = 10_000L
            delay(20_000L)
            elapsed = 30_000L
        }
    }
    return boundedRingMode(mode, elapsed)
}

/**
 * Steps by delta pages from targetPage, not currentPage, so repeated presses during an animation
 * keep adding up. For example, with pageCount 5 and targetPage 4, delta 1 clamps back to 4 and
 * nothing happens. An empty pager clamps to 0 and also stays put.
 */
private fun CoroutineScope.moveToPage(
    pager: PagerState?,
    animateScroll: Boolean,
    delta: Int,
) {
    if (pager == null) return
    val last = (pager.pageCount - 1).coerceAtLeast(0)
    val target = (pager.targetPage + delta).coerceIn(0, last)
    if (target == pager.targetPage) return
    launch { if (animateScroll) pager.animateScrollToPage(target) else pager.scrollToPage(target) }
}

/**
 * Commits a wave change from a swipe, a key or an accessibility action. The destination comes from
 * nextWave applied to the current wave.
 */
private fun commitWaveSwipe(
    orderedWaveIds: List<String>,
    haptics: HapticFeedback,
    waveChip: MutableState<String?>,
    waveChipSeq: MutableIntState,
    scope: CoroutineScope,
    ui: SurfUi,
    onWaveChange: (String) -> Unit,
    swipeX: Animatable<Float, AnimationVector1D>,
    forward: Boolean,
) {
    val from = ui.wave
    val destination = nextWave(from, orderedWaveIds, forward)
    UiLog.i("OcSurf", "wave swipe=$destination from=$from dir=${if (forward) "NEXT" else "PREVIOUS"}")
    // The chip is set before the counter is bumped, and bumping the counter restarts the 0.7 s
    // clear timer in rememberWaveSwipe, so the new label stays visible for the full time.
    haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
    waveChip.value = destination
    waveChipSeq.intValue += 1
    // The wave change runs before the offset snaps back to zero, so the layer returns to rest only
    // once the new wave has been requested.
    onWaveChange(destination)
    scope.launch { swipeX.snapTo(0f) }
}

// Default share handler: ignores both arguments.
private val noShareSite: (String, String) -> Unit = { _, _ -> }

/**
 * Ties the controller's departure to the end of the DisposableEffect, which runs when Surf leaves
 * composition or the controller changes.
 */
internal fun DisposableEffectScope.surfDisposeEffect(controller: SurfController): DisposableEffectResult =
    LeaveOnDispose(controller)

/**
 * The catalog's wave is set first, and surfSeedPages is read after that, so the controller
 * receives the seed pages that were read once the wave had changed.
 */
internal fun selectSurfWave(
    catalog: CatalogController,
    controller: SurfController,
    id: String,
) {
    catalog.setWave(id)
    controller.setWave(id, catalog.surfSeedPages())
}

/**
 * Maps each key or wheel action. Page steps use the pager held at that moment, wave steps reuse
 * the swipe step so the chip and haptics match swiping, and play toggling is skipped when there is
 * no port.
 */
private fun onSurfKeyAction(
    pagerHolder: MutableState<PagerState?>,
    swipe: WaveSwipeState,
    controller: SurfController,
    keyScope: CoroutineScope,
    animated: Boolean,
    playback: State<PlaybackPort?>,
    closeNow: State<() -> Unit>,
    action: SurfKeyAction,
) {
    val pager = pagerHolder.value
    when (action) {
        SurfKeyAction.NEXT_PAGE -> keyScope.moveToPage(pager, animated, 1)
        SurfKeyAction.PREVIOUS_PAGE -> keyScope.moveToPage(pager, animated, -1)
        SurfKeyAction.NEXT_WAVE -> swipe.step(true)
        SurfKeyAction.PREVIOUS_WAVE -> swipe.step(false)
        SurfKeyAction.TOGGLE_PLAY -> playback.value?.toggle()
        SurfKeyAction.LIKE -> controller.like()
        SurfKeyAction.CLOSE -> closeNow.value()
    }
}

/**
 * Offset and alpha are both derived from the layer width in pixels, so the fade follows the
 * fraction of the width the page has been dragged.
 */
private fun GraphicsLayerScope.applyWaveSwipeLayer(swipe: WaveSwipeState) {
    translationX = swipe.translation(size.width.toInt())
    alpha = swipe.alpha(size.width.toInt())
}

// Pager key: the page id when the page exists, otherwise the index itself.
private fun SurfController.pageKey(index: Int): Any = ui.pages.getOrNull(index)?.id ?: index

/**
 * Composes nothing for an index with no page, which can happen briefly while the page list
 * shrinks. Otherwise the ring is requested only when ring is on and uses the live playback state.
 */
@Composable
private fun PagerScope.surfPagerPage(
    controller: SurfController,
    pager: PagerState,
    ring: Boolean,
    animated: Boolean,
    swipe: WaveSwipeState,
    onShareSite: (String, String) -> Unit,
    warningMs: Long,
    onKeepListening: (() -> Unit)?,
    playback: State<PlaybackPort?>,
    index: Int,
) {
    controller.ui.pages.getOrNull(index)?.let { page ->
        SurfPageView(
            page,
            index,
            controller.ui,
            controller,
            swipe,
            index == pager.settledPage,
            onShareSite,
            warningMs,
            if (!ring) {
                null
            } else {
                // The settled flag and the ownership check both come from this page's index and
                // the current now state, so a neighbouring page always resolves to REST.
                surfRingMode(
                    animated,
                    index == pager.settledPage,
                    playback.value != null,
                    playback.value?.now,
                    controller.ownsNow(playback.value?.now),
                )
            },
            onKeepListening,
        )
    }
}

/**
 * The sheet closes before tuning starts, so the tune flow never opens above the wave sheet.
 */
private fun closeSheetAndTune(
    tune: (String) -> Unit,
    ui: SurfUi,
    sheet: MutableState<Boolean>,
) {
    sheet.value = false
    tune(ui.wave)
}

/**
 * The sheet closes and the pick is logged with the previous wave before changeWave updates the
 * catalog and the controller.
 */
private fun pickWave(
    ui: SurfUi,
    changeWave: (String) -> Unit,
    sheet: MutableState<Boolean>,
    id: String,
) {
    sheet.value = false
    UiLog.i("OcSurf", "wave pick=$id from=${ui.wave}")
    changeWave(id)
}

private fun SemanticsPropertyReceiver.politeLiveRegion() {
    liveRegion = LiveRegionMode.Polite
}

private fun SemanticsPropertyReceiver.railButtonSemantics(
    stateText: String?,
    state: Boolean,
) {
    stateDescription = stateText.orEmpty()
    toggleableState = ToggleableState(state)
}

/**
 * Exposes next-wave and previous-wave as custom accessibility actions that run the same step as
 * keys. Each action returns true to report that it was handled.
 */
private fun SemanticsPropertyReceiver.surfPageSemantics(
    position: String,
    nextLabel: String,
    previousLabel: String,
    swipe: WaveSwipeState,
) {
    contentDescription = position
    customActions =
        listOf(
            CustomAccessibilityAction(nextLabel) {
                swipe.step(true)
                true
            },
            CustomAccessibilityAction(previousLabel) {
                swipe.step(false)
                true
            },
        )
}

private fun SemanticsPropertyReceiver.keepListeningSemantics(spoken: String?) {
    if (spoken != null) {
        stateDescription = spoken
        politeLiveRegion()
    }
}

private fun SemanticsPropertyReceiver.waveChipSemantics(label: String) {
    contentDescription = label
}

/**
 * While dragging, the chip previews the destination: a leftward dx (negative) previews the next
 * wave and any other dx previews the previous one. The offset follows the finger through
 * snapOffset.
 */
private fun onWaveDragged(
    chip: MutableState<String?>,
    ids: List<String>,
    scope: CoroutineScope,
    current: State<SurfUi>,
    offset: Animatable<Float, AnimationVector1D>,
    dx: Float,
) {
    chip.value = nextWave(current.value.wave, ids, dx < 0f)
    scope.launch(block = snapOffset(offset, dx))
}

/**
 * Only the two commit results change the wave. Every other drag result clears the chip at once and
 * resets the offset, animated unless reduced motion is on.
 */
private fun CoroutineScope.onWaveDragResult(
    chip: MutableState<String?>,
    ids: List<String>,
    haptic: HapticFeedback,
    chipTick: MutableIntState,
    current: State<SurfUi>,
    change: State<(String) -> Unit>,
    offset: Animatable<Float, AnimationVector1D>,
    animated: Boolean,
    result: WaveDrag,
) {
    when (result) {
        WaveDrag.COMMIT_NEXT -> commitWaveSwipe(ids, haptic, chip, chipTick, this, current.value, change.value, offset, true)
        WaveDrag.COMMIT_PREVIOUS -> commitWaveSwipe(ids, haptic, chip, chipTick, this, current.value, change.value, offset, false)
        else -> {
            UiLog.i("OcSurf", "wave swipe cancelled")
            chip.value = null
            launch(block = resetOffset(offset, animated))
        }
    }
}

// Steps to the neighbouring wave unless the current one is still loading.
private fun stepWave(
    current: State<SurfUi>,
    ids: List<String>,
    haptic: HapticFeedback,
    chip: MutableState<String?>,
    chipTick: MutableIntState,
    scope: CoroutineScope,
    change: State<(String) -> Unit>,
    offset: Animatable<Float, AnimationVector1D>,
    forward: Boolean,
) {
    // This is the same loading guard the drag handler uses through busy, so a key or accessibility
    // step cannot change waves mid-load either.
    if (!current.value.loading) {
        commitWaveSwipe(ids, haptic, chip, chipTick, scope, current.value, change.value, offset, forward)
    }
}

/**
 * The top row with the wave pill, which opens the wave sheet, and the leave button. It is drawn
 * over the pager, which is why the page content is padded down by one touch target plus a gap.
 */
@Composable
private fun TopRow(wave: String, onWave: () -> Unit, onClose: () -> Unit, modifier: Modifier) {
    Row(
        modifier.fillMaxWidth().systemBarsPadding().padding(horizontal = OcDimens.screenPadding, vertical = OcDimens.smallGap),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // An empty wave shows only the "Switch wave: " prefix.
        val pill = ocString(OcStr.surf_switch_wave) + ": " + (if (wave.isEmpty()) "" else waveLabel(wave))
        // The pill's text is also its click label, so the spoken label and the visible text always
        // match.
        Box(
            Modifier
                .clip(CircleShape)
                .background(ocScrim())
                .ocClickable(pill, Role.Button, onWave)
                .ocTestId("surf.wavepill")
                .semantics { role = Role.Button }
                .padding(horizontal = OcDimens.gap),
            contentAlignment = Alignment.Center,
        ) {
            Text(pill, color = MaterialTheme.colorScheme.onBackground, maxLines = 2, style = MaterialTheme.typography.labelLarge)
        }
        RailButton(OcIcon.close, ocString(OcStr.surf_leave), onClose, Modifier.ocTestId("surf.close"))
    }
}

package com.talsatix.app.surf

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection

import com.talsatix.app.home.CatalogController
import com.talsatix.app.theme.LocalReducedMotion
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocTestId
import com.talsatix.app.theme.ocTestIdRoot
import com.talsatix.ui.playback.LocalPlayback
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first

/**
 * The Surf shell: a vertical pager over [controller]'s page stream, the top row with the wave chip,
 * the wave sheet, and leaving Surf. Keyboard and wheel input are wired only when [keyboard] is set;
 * without reduced motion the pager animates its controller-issued moves.
 */
@Composable
fun SurfScreen(
    controller: SurfController,
    catalog: CatalogController,
    onClose: () -> Unit,
    onTune: ((String) -> Unit)?,
    modifier: Modifier = Modifier,
    warningMs: Long = 5000L,
    onShareSite: ((String, String) -> Unit)? = { url, title -> surfShareSite(url, title) },
    keyboard: Boolean = false,
    ring: Boolean = false,
    keysBlocked: Boolean = false,
    onKeepListening: (() -> Unit)? = null,
) {
    // Held as updated state so the warm target and play callback below read the current playback
    // port when they run, not the one seen at first composition.
    val playback by rememberUpdatedState(LocalPlayback.current)
    val animated = !LocalReducedMotion.current

    // ── lifecycle: enter on first frame, leave on disposal ───────
    LaunchedEffect(controller) {
        // Enter with the catalog's current media and wave; the opening item plays through the
        // owned playback port once it is available.
        val warmTarget = PlaybackWarmTarget(playback = { playback })
        // Runs once per controller; a new controller instance enters again with fresh seed pages.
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
        // Emits the current value first, then again whenever the port itself or its now-playing
        // value changes.
        snapshotFlow { playback?.now }
            .collect { now -> controller.onNowPlaying(now) }
    }
    // The autoplay clock.
    LaunchedEffect(controller) {
        // Never returns on its own; it stops only when the controller changes or Surf leaves
        // composition. The delay is asked for again each round, so a changed pace applies from the
        // next tick.
        while (true) {
            delay(controller.advanceDelayMs())
            controller.tickAdvance()
        }
    }
    DisposableEffect(controller) { surfDisposal(controller, this) }

    val ui = controller.ui
    var sheet by remember { mutableStateOf(false) }
    // Also reports the initial closed state once on entry.
    LaunchedEffect(sheet) { controller.setSheet(sheet) }
    val changeWave = { id: String -> changeWaveAction(catalog, controller, id) }
    val swipe = rememberWaveSwipe(ui, changeWave)

    val pagerHolder = remember { mutableStateOf<PagerState?>(null) }
    val keyboardFocus = remember { FocusRequester() }
    val keyScope = rememberCoroutineScope()
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    val gate = remember { WheelGate() }

    // Read at keypress time so the handlers see the latest values without being rebuilt.
    val closeNow by rememberUpdatedState(onClose)
    val blocked by rememberUpdatedState(keysBlocked)
    // Blocked keys count as an open sheet, so both the key handler and the wheel gate stand down
    // for either reason.
    val sheetOpen by rememberUpdatedState(sheet || blocked)
    val act = { action: SurfKeyAction ->
        handleSurfKey(pagerHolder, swipe, controller, keyScope, animated, playback, closeNow, action)
    }

    // Keys and wheel input only when a keyboard drives Surf.
    if (keyboard) LaunchedEffect(controller) { keyboardFocus.requestFocus() }
    // Without a keyboard no focus target exists, so key events and wheel input never reach Surf.
    val rootInput = if (!keyboard) Modifier else Modifier
        .focusRequester(keyboardFocus)
        .onKeyEvent { event ->
            // The wave sheet's own rows own key events while open; swallowing them here would
            // break sheet navigation.
            if (event.type != KeyEventType.KeyDown || sheetOpen) return@onKeyEvent false
            // Any modifier key is folded into one flag; a null action leaves the event unconsumed
            // so it can reach other handlers.
            val action = surfKeyAction(
                event.key,
                rtl,
                event.isCtrlPressed || event.isAltPressed || event.isMetaPressed,
            ) ?: return@onKeyEvent false
            act(action)
            true
        }
        .focusable()
        .pointerInput(Unit) {
            awaitPointerEventScope {
                // The open check is a lambda so each wheel event sees the latest sheet and blocked
                // state.
                surfPointerHandler(gate, act) { sheetOpen }
            }
        }

    Box(
        modifier = modifier.fillMaxSize().ocTestIdRoot().ocTestId("surf.root")
            .background(MaterialTheme.colorScheme.background).then(rootInput),
        contentAlignment = Alignment.TopStart,
    ) {
        // A new stream epoch starts a fresh pager.
        key(ui.epoch) {
            // A fresh state starts at page 0. The count lambda reads the controller live, so pages
            // added within an epoch extend the pager without rebuilding it.
            val pager = rememberPagerState(pageCount = { controller.ui.pages.size })
            // Expose the pager so the key handler reads the current page at keypress time.
            SideEffect { pagerHolder.value = pager }

            // Pager settle → feed the settled page into the controller.
            LaunchedEffect(pager) {
                // The flow also emits the starting settled page, so each new epoch reports its
                // first page once.
                snapshotFlow { pager.settledPage }.collect { page ->
                    controller.onUserSettledPage(page)
                }
            }

            // Controller-issued page moves: wait until the pager is at rest, then scroll to the
            // carried destination unless the user already moved away from its origin. The effect
            // keys on the move's sequence number so two moves to the same target both run.
            val moveSeq = ui.advance.moveSeq
            LaunchedEffect(pager, moveSeq) {
                // Read from the controller, not the captured ui, so the effect acts on the latest
                // issued move.
                val move = controller.ui.advance
                // A negative target means no move is pending.
                if (move.moveTo < 0) return@LaunchedEffect
                // Suspends until any user drag or fling has come to rest.
                snapshotFlow { pager.isScrollInProgress }.first { !it }
                if (pager.settledPage != move.moveFrom) {
                    // User intent interrupted the move at rest.
                    controller.advanceDone(true)
                    return@LaunchedEffect
                }
                try {
                    if (animated) pager.animateScrollToPage(move.moveTo)
                    else pager.scrollToPage(move.moveTo)
                } finally {
                    // A move that did not land on its target counts as interrupted, also on cancellation.
                    controller.advanceDone(pager.currentPage != move.moveTo)
                }
            }

            VerticalPager(
                state = pager,
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer { surfDriftSwipe(swipe) },
                beyondViewportPageCount = 1,
                key = { page -> controller.ui.pages.getOrNull(page)?.id.orEmpty() },
            ) { page ->
                val entry = controller.ui.pages.getOrNull(page)
                // These flags are computed before the null check; with no entry all of them are
                // false.
                val ordinal = entry?.id
                val selected = ordinal != null && ordinal in controller.ui.selected
                val waiting = ordinal != null && ordinal in controller.ui.want
                val active = page == pager.settledPage
                // An index past the current list draws nothing.
                if (entry == null) return@VerticalPager
                // The long-press "not this one" route needs a host to keep listening with.
                val hideIndex = ordinal
                val notThisOne: (() -> Unit)? =
                    if (hideIndex != null && onKeepListening != null) { { controller.notThisOne(hideIndex, onKeepListening) } } else null
                // Pin and share need the item's site url; without one the actions are disabled.
                val pinContentId = entry.site?.takeIf { it.isNotBlank() }
                val favoriteToggle = pinContentId?.let { id ->
                    { controller.toggleFavorite(id) }
                }
                // Membership is checked by item id, while the toggle above is keyed by the site
                // url.
                val pinned = ordinal in controller.pinned
                // With a site url, long-press opens the favorite menu; only otherwise does it fall
                // back to the "not this one" route, which may itself be null.
                val onLongPress: (() -> Unit)? = when {
                    pinContentId != null && favoriteToggle != null -> { { controller.requestFavoriteMenu(pinned) } }
                    else -> notThisOne
                }
                // Share needs both a non-blank site url and a host share callback; if either is
                // missing it is null.
                val share: (() -> Unit)? = entry.site?.takeIf { it.isNotBlank() }
                    ?.let { url -> onShareSite?.let { share -> { share(url, entry.title) } } }
                SurfItemSurface(
                    entry = entry,
                    selected = selected,
                    want = waiting,
                    settled = active,
                    staticSurface = !animated,
                    ring = ring,
                    countdownMs = if (active && controller.ui.autoplay && selected)
                        controller.countdownMs(page) else null,
                    warningTotalMs = warningMs,
                    onCountdownDone = controller::tickAdvance,
                    isReachableError = controller::isReachableError,
                    onTryNext = controller::tryNext,
                    onImmersiveChanged = { controller.setImmersive(it) },
                    controlsVisible = active && controller.ui.controlsVisible,
                    onShiftPlay = {
                        controller.toggle()?.let { play ->
                            controller.onServePlayWanted(PlayWanted(play.index, play.playing))
                        }
                    },
                    onLongPress = onLongPress,
                    onPin = favoriteToggle,
                    onSeek = { delta ->
                        controller.page(delta, pagingSettleMs = 0L)?.let(controller::onPagePlayWanted)
                    },
                    onShowControls = { controller.showControls(page) },
                    share = share,
                )
            }
        }

        if (ui.pages.isEmpty()) {
            // Tells a list still loading apart from one that is truly empty.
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
        val chip = swipe.chip
        // Declared after the pager and top row, so the chip is drawn over both.
        if (chip != null) WaveChip(chip, Modifier.align(Alignment.Center))
    }

    // Placed outside the box so the sheet is not clipped by its alignment or test-id root.
    if (sheet) {
        WaveSheet(
            ui.wave,
            { sheet = false },
            onTune?.let { tune -> { tuneWave(tune, ui) { sheet = it } } },
            { id -> waveChanged(ui, changeWave, { sheet = it }, id) },
        )
    }
}

/*
 * Hosts a stack of modal sheets at the app root. OcSheetHost reads the SheetHostState from
 * LocalSheetHost, draws one SheetLayer per stack entry and sends system back to the top entry.
 * Each SheetLayer owns a SheetMotion that holds the sheet's offset, measured size and flags.
 * Layout callbacks and side effects write into it, and graphics layers read it to move the sheet
 * and fade the scrim. A sheet is measured first and then slides from fully hidden to its open
 * anchor. A close request or a leaving entry slides it back out, and the entry is removed from the
 * stack only after that. Wide windows, as judged by SheetLogic.isSide, get an end-aligned side
 * sheet that moves horizontally instead of a bottom sheet.
 */
package com.talsatix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.dismiss
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.isTraversalGroup
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp

import com.talsatix.app.download.ManualDownloadAskHost
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocTestId
import com.talsatix.app.theme.ocTestIdRoot
import com.talsatix.ui.material.OcSurface
import com.talsatix.ui.material.ocMaterial
import com.talsatix.ui.platform.OcBackHandler
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

const val SHEET_SLIDE_MS = 250

@Composable
fun rememberSheetHostState(): SheetHostState = remember { SheetHostState() }

/**
 * Has no usable default: reading it without a provider throws with the message below, so a
 * SheetHostState must be provided above OcSheetHost.
 */
val LocalSheetHost: ProvidableCompositionLocal<SheetHostState> =
    staticCompositionLocalOf { error("no sheet host: place OcSheetHost at the root and provide LocalSheetHost") }

/** `true` to show a close X on plain bottom sheets; it also turns off their drag-to-close nested scrolling. */
val LocalSheetCloseButton = staticCompositionLocalOf { false }

/** `true` while sheet content renders in a side sheet. */
val LocalSheetSide = staticCompositionLocalOf { false }

/** Height of a side sheet's close-X strip, in dp. */
private const val SIDE_HEADER_DP = 48

/** Fling threshold handed to [SheetMotion], in dp. */
private const val FLING_DP = 400

@Composable
fun OcSheetHost() {
    val host = LocalSheetHost.current

    ManualDownloadAskHost()

    // Only the top entry gets system back; with an empty stack no back handler is composed here.
    val top = host.stack.top

    if (top != null) {
        // Calls whatever requestClose the top entry's layer has installed when back fires; while
        // it is null, the call is skipped.
        val requestClose: () -> Unit = remember(top) { { top.requestClose?.invoke() } }
        OcBackHandler(onBack = requestClose)
    }

    // Iterate over a copy: removing an entry changes the stack.
    for (entry in host.stack.items.toList()) {
        // Keying by entry ties each layer's remembered SheetMotion and opened flag to its entry as
        // other entries are added or removed.
        key(entry) {
            // takesInput decides which layers react to taps, drags and accessibility; onGone
            // removes the entry once its slide-out finishes.
            SheetLayer(
                entry,
                active = host.stack.takesInput(entry),
                onGone = remember(host, entry) { { host.stack.remove(entry) } },
            )
        }
    }
}

/**
 * One stack entry's layer: a scrim and a sheet that slides up from the bottom, or in from the end on a
 * wide window. [onGone] runs once a leaving entry has slid out.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SheetLayer(entry: SheetEntry, active: Boolean, onGone: () -> Unit) {
    val density = LocalDensity.current
    val scope = rememberCoroutineScope()
    // Created once per layer; it holds the offset, measured size and flags shared by the effects,
    // layout callbacks and graphics layers below.
    val motion = remember { SheetMotion(entry, scope) }
    var opened by remember { mutableStateOf(false) }
    val closeLabel = ocString(OcStr.sheet_close)
    val paneTitle = entry.title ?: ocString(OcStr.sheet_pane)
    val look = entry.look

    // Pushed after every successful composition, so motion sees the current input state and the
    // fling threshold in pixels at the current density, e.g. 400dp is 1000px at density 2.5.
    SideEffect {
        motion.active = active
        motion.flingPx = with(density) { FLING_DP.dp.toPx() }
    }

    // Route close requests for this entry through the slide-out animation.
    DisposableEffect(entry) {
        // Back, scrim taps, close buttons and dismiss all end in motion.close, so a close animates
        // instead of dropping the entry at once.
        entry.requestClose = { motion.close() }
        onDispose {
            // If the layer leaves the composition with no slide-out running, the sheet is snapped
            // instead of being left mid-animation.
            if (!motion.closing) motion.snap()
            entry.requestClose = null
            motion.detached = true
        }
    }

    // Open once the sheet has been measured; afterwards keep a resting sheet on its anchor.
    val hidden = motion.height
    // Re-runs whenever the measured sheet size or the window extent changes; reading motion.height
    // in composition is what makes a size change trigger it.
    LaunchedEffect(hidden, motion.windowHeight) {
        // Does nothing before the first measurement or once the entry is leaving, so a leaving
        // sheet is never pulled back open.
        if (hidden <= 0f || entry.leaving) return@LaunchedEffect
        if (!opened) {
            opened = true
            // Starts fully hidden, one sheet size away, then animates to the open anchor; opening
            // is cleared when that settle completes.
            motion.offset = hidden
            motion.settleTo(motion.openAnchor) { motion.opening = false }
        } else if (motion.settled && !motion.closing) {
            // A resting sheet is put back on its anchor after a resize, e.g. a rotation: an offset
            // under half a pixel stays 0, and any other offset jumps to the new openAnchor.
            motion.offset = if (motion.offset < 0.5f) 0f else motion.openAnchor
        }
    }

    // A leaving entry slides out before it is removed.
    LaunchedEffect(entry.leaving) {
        if (entry.leaving) {
            motion.closing = true
            // Slides the sheet out by its full size, then runs onGone, which removes the entry
            // from the stack.
            motion.settleTo(motion.height, onGone)
        }
    }

    // Inactive layers keep drawing but have their semantics cleared, so accessibility sees only
    // layers that take input.
    BoxWithConstraints(Modifier.fillMaxSize().ocTestIdRoot().then(if (active) Modifier else Modifier.clearAndSetSemantics {})) {
        val side = SheetLogic.isSide(maxWidth.value, maxHeight.value)
        // windowPx is the window extent along the slide axis: width for a side sheet, height for a
        // bottom sheet; motion stores it as windowHeight either way.
        val windowPx = with(density) { (if (side) maxWidth else maxHeight).toPx() }

        SideEffect {
            motion.side = side
            motion.windowHeight = windowPx
        }

        // The status bar inset keeps a bottom sheet's top below it.
        val statusTop = with(density) { WindowInsets.statusBars.getTop(this).toDp() }
        val scrim = ocMaterial(OcSurface.Scrim)
        val panel = ocMaterial(OcSurface.Sheet)
        // The scrim covers the whole window; a tap or an accessibility click closes the sheet only
        // while this layer is active, and the click always reports as handled.
        Box(
            Modifier
                .fillMaxSize()
                .pointerInput(active) { detectTapGestures { if (active) motion.close() } }
                .semantics {
                    contentDescription = closeLabel
                    onClick(closeLabel) {
                        if (active) motion.close()
                        true
                    }
                }
                .ocTestId("sheet.scrim"),
        ) {
            // Alpha is read in the draw phase, so it follows the offset on every animation frame;
            // it stays 0 until the sheet has a measured size.
            Box(Modifier.fillMaxSize().graphicsLayer { alpha = if (motion.height <= 0f) 0f else SheetLogic.scrimProgress(motion.offset, motion.openAnchor, motion.height) }.background(scrim.color).then(scrim.backdrop))
        }
        val sheetModifier =
            Modifier
                .then(
                    if (side) {
                        // Side sheet: end-aligned, at most 400dp wide and padded away from the
                        // top, bottom and end system bars; before measurement it sits a full
                        // window width off screen.
                        Modifier.align(Alignment.CenterEnd).width(minOf(400.dp, maxWidth)).fillMaxHeight()
                            .windowInsetsPadding(WindowInsets.systemBars.only(WindowInsetsSides.Top + WindowInsetsSides.Bottom + WindowInsetsSides.End))
                            .graphicsLayer { translationX = if (motion.height <= 0f) windowPx else motion.offset }
                    } else {
                        // Bottom sheet: capped at the window height minus the status bar inset and
                        // a small gap; before measurement it sits a full window height down.
                        Modifier.align(Alignment.BottomCenter).fillMaxWidth().heightIn(max = maxHeight - statusTop - OcDimens.smallGap)
                            .graphicsLayer { translationY = if (motion.height <= 0f) windowPx else motion.offset }
                    },
                )
                .onSizeChanged { size ->
                    val h = if (side) size.width else size.height
                    // On the first measurement offset is set to the size before height turns
                    // positive, so when the translation switches from windowPx to offset the sheet
                    // is still fully hidden.
                    if (!motion.placed) { motion.placed = true; motion.offset = h.toFloat() }
                    // height is the size along the slide axis, the width for side sheets; changing
                    // it re-triggers the anchor effect above.
                    motion.height = h.toFloat()
                }
                .then(
                    if (LocalSheetCloseButton.current || side) {
                        Modifier
                    } else {
                        // Scroll leftovers from the sheet content drag the sheet.
                        Modifier.nestedScroll(motion.connection)
                    },
                )
                .draggable(
                    state = rememberDraggableState { motion.dragBy(it) },
                    orientation = if (side) Orientation.Horizontal else Orientation.Vertical,
                    enabled = active && !entry.leaving,
                    onDragStarted = { motion.gesture = 0f },
                    onDragStopped = { velocity -> motion.release(velocity) },
                )
                .semantics {
                    // dismiss has no active check of its own; on inactive layers the ancestor's
                    // cleared semantics hide it.
                    this.paneTitle = paneTitle
                    isTraversalGroup = true
                    dismiss { motion.close(); true }
                }
                .then(panel.backdrop)
                .ocTestId("sheet.root")
        val shape = if (side) SheetLogic.sideShape else BottomSheetDefaults.ExpandedShape
        val container = look?.container ?: panel.color
        // With a custom look, its container color is used and no tonal elevation is applied.
        val elevation = if (look != null) 0.dp else panel.tonalElevation
        Surface(modifier = sheetModifier, shape = shape, color = container, tonalElevation = elevation) {
            Box(Modifier.fillMaxWidth()) {
                // Side sheets are already padded for system bars by the sheet modifier, so only
                // the keyboard inset is added; bottom sheets also pad for the navigation bar.
                Column(Modifier.fillMaxWidth().then(if (side) Modifier.imePadding() else Modifier.imePadding().navigationBarsPadding())) {
                    if (side) {
                        // A side sheet without a look gets a SIDE_HEADER_DP strip with the close X
                        // at its end; a side sheet with a look gets no header.
                        if (look == null) Box(Modifier.fillMaxWidth().height(SIDE_HEADER_DP.dp)) { SheetCloseButton(closeLabel, "sheet.close.x", Modifier.align(Alignment.CenterEnd), { motion.close() }) }
                    } else if (look == null) {
                        BottomSheetDefaults.DragHandle(Modifier.align(Alignment.CenterHorizontally).ocTestId("sheet.handle"))
                    } else {
                        // With a look, a 1dp hairline in the look's color sits above a smaller
                        // 40x5dp handle.
                        Box(Modifier.fillMaxWidth().height(1.dp).background(look.hairline))
                        // Trim the handle's built-in vertical padding.
                        val handleModifier = Modifier.align(Alignment.CenterHorizontally).ocTestId("sheet.handle").layout { measurable, constraints ->
                                val placeable = measurable.measure(constraints)
                                // Reports the measured height less 26dp and places the handle 12dp
                                // up; e.g. at density 1 a 31px handle reports 5px and is drawn
                                // from y = -12.
                                val trimTop = 12.dp.roundToPx(); val trimBottom = 14.dp.roundToPx()
                                layout(placeable.width, placeable.height - trimTop - trimBottom) { placeable.place(0, -trimTop) }
                            }
                        BottomSheetDefaults.DragHandle(handleModifier, width = 40.dp, height = 5.dp, shape = CircleShape, color = look.grabber)
                    }
                    // Content runs in the Column's scope and can read LocalSheetSide to adapt to
                    // the side layout.
                    CompositionLocalProvider(LocalSheetSide provides side) { entry.content(this@Column) }
                }
                // A floating close X at the top end for plain bottom sheets, shown only when the
                // local flag is set and this layer is active.
                if (LocalSheetCloseButton.current && !side && look == null && active) SheetCloseButton(closeLabel, "sheet.close.x", Modifier.align(Alignment.TopEnd), { motion.close() })
            }
        }
    }
}

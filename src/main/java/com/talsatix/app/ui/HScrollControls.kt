package com.talsatix.app.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocClickable
import com.talsatix.ui.icons.OcIcon
import com.talsatix.ui.icons.ocIcon
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// A vertical wheel on a horizontal row moves the row: each notch scrolls the
// row's ScrollState by `notch` pixels.
fun CoroutineScope.scrollWheelNotches(
    state: ScrollState,
    notches: Float,
    notch: Float,
) {
    // Fire-and-forget: 3 notches at 40px scroll 120px, and negative notches scroll back. The
    // caller does not wait for the scroll to finish.
    launch { state.scrollBy(notches * notch) }
}

// A D-pad move off the row's edge must REVEAL what is off-screen, not die at
// the last mounted cell.
//
// On a directional press: plain moveFocus FIRST (never hijack a movement that
// already has a target); only when nothing lies that way, reveal more in that
// direction, then retry ONCE.
fun Modifier.hScrollKeys(reveal: suspend (Int) -> Unit): Modifier =
    composed {
        val focusManager = LocalFocusManager.current
        val scope = rememberCoroutineScope()
        onKeyEvent { key ->
            if (key.type != KeyEventType.KeyDown) return@onKeyEvent false
            val dir = when (key.key) {
                Key.DirectionRight -> 1
                Key.DirectionLeft -> -1
                else -> return@onKeyEvent false
            }
            val fd = if (dir > 0) FocusDirection.Right else FocusDirection.Left
            // This runs in a coroutine because reveal suspends, so the handler returns before
            // focus has moved.
            scope.launch {
                if (!focusManager.moveFocus(fd)) {
                    reveal(dir)
                    // The move is retried once and its result ignored, so a reveal that adds
                    // nothing cannot loop.
                    focusManager.moveFocus(fd)
                }
            }
            // Every left or right KeyDown is consumed, even when focus ends up not moving.
            true
        }
    }

/**
 * The shelf's navigation buttons. 34dp disc, ~0.82 surface, onSurfaceVariant
 * chevron; hover -> higher surface, onSurface chevron + 1.08 scale; press ->
 * ~0.22 onSurface disc. Keyboard focus on the row shows the arrows too (via
 * [show], derived from hover||focus in HScrollRow). a11y: shelf_next/shelf_previous,
 * Role.Button. HScrollRow steps ~70% of the viewport per press.
 */
@Composable
internal fun ScrollArrow(forward: Boolean, modifier: Modifier, disc: Dp = 34.dp, enabled: Boolean = true, onClick: () -> Unit) {
    val c = MaterialTheme.colorScheme
    val label = ocString(if (forward) OcStr.shelf_next else OcStr.shelf_previous)
    val src = remember { MutableInteractionSource() }
    val hover by src.collectIsHoveredAsState()
    val press by src.collectIsPressedAsState()
    // Hover and press count only while enabled, so a disabled arrow keeps its resting colors and
    // scale.
    val lit = hover && enabled
    val pressed = press && enabled
    val bg by animateColorAsState(
        when { pressed -> c.onSurface.copy(alpha = 0.22f).compositeOver(c.surfaceContainerHigh)
               lit -> c.surfaceContainerHighest.copy(alpha = 0.95f)
               else -> c.surfaceContainerHigh.copy(alpha = 0.82f) },
        tween(120),
    )
    // Hover raises the scale, and pressing drops it back to 1.
    val scale by animateFloatAsState(if (lit && !pressed) 1.08f else 1f, tween(120))
    val tint by animateColorAsState(
        if (lit || pressed) c.onSurface else c.onSurfaceVariant, tween(120),
    )
    // Small (toolbar-density) arrows keep their hit region at the visible disc
    // instead of inflating to the minimum touch size.
    val big = disc >= 34.dp
    Box(
        modifier
            .size(if (big) OcDimens.minTouch else disc)
            .hoverable(src)
            .ocClickable(label, Role.Button, src, enabled, onClick)
            .then(if (enabled) Modifier.pointerHoverIcon(PointerIcon.Hand) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            Modifier
                .size(disc)
                .graphicsLayer { scaleX = scale; scaleY = scale; alpha = if (enabled) 1f else 0.38f }
                .clip(CircleShape)
                .background(bg),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                ocIcon(OcIcon.chevron),
                null,
                Modifier
                    .size(if (big) OcDimens.icon else disc * 0.6f)
                    .graphicsLayer { rotationZ = if (forward) 0f else 180f },
                tint,
            )
        }
    }
}

/** Horizontal keyboard navigation along a shelf: arrow focus walk plus reveal.
 *  Right (+1) / Left (-1) without Alt/Ctrl/Meta: consume on KeyDown, move focus,
 *  and let [reveal] scroll in that direction. Other keys are passed on. */
@Composable
fun Modifier.hScrollKeys(
    onFocus: (Boolean) -> Unit,
    reveal: suspend (dir: Int) -> Unit,
): Modifier {
    val focusManager = LocalFocusManager.current
    val scope = rememberCoroutineScope()
    return this
        .onFocusChanged { onFocus(it.hasFocus) }
        .onPreviewKeyEvent { ev ->
            val dir = when (ev.key) {
                Key.DirectionRight -> 1
                Key.DirectionLeft -> -1
                else -> 0
            }
            // Only KeyDown is handled. The matching KeyUp, and arrows held with Alt, Ctrl or Meta,
            // return false and propagate. Shift is not checked, so Shift+arrow is handled.
            if (dir == 0 || ev.type != KeyEventType.KeyDown || ev.isAltPressed || ev.isCtrlPressed || ev.isMetaPressed) return@onPreviewKeyEvent false
            val fd = if (dir > 0) FocusDirection.Right else FocusDirection.Left
            // Focus moves first, then the reveal scroll runs in the same coroutine. Each KeyDown
            // launches its own job.
            scope.launch {
                focusManager.moveFocus(fd)
                reveal(dir)
            }
            // The key is consumed even when moveFocus finds no target, and reveal still runs, so
            // default handling never sees these arrow presses.
            true // consume so the shelf owns left/right
        }
}

/**
 * A horizontal shelf that scrolls by CONTENT: wheel, keyboard arrows (focus walk
 * + scroll-to-reveal), and previous/next chevrons shown on hover or focus only
 * when there is content to reveal in that direction, with a soft
 * fade-to-background scrim at each edge that has more content.
 *
 * `scrollable = false` gives a plain Row with the same padding and arrangement; `centered` puts a
 * row narrower than the space in its middle.
 */
@Composable
fun HScrollRow(
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(),
    horizontalArrangement: Arrangement.Horizontal = Arrangement.Start,
    verticalAlignment: Alignment.Vertical = Alignment.Top,
    scrollable: Boolean = true,
    arrowSize: Dp = 30.dp,
    // The color the edge fades blend into: the surface the row scrolls over.
    fade: Color = MaterialTheme.colorScheme.background,
    state: ScrollState = rememberScrollState(),
    centered: Boolean = false,
    content: @Composable RowScope.() -> Unit,
) {
    val shelf = LocalShelfStyle.current
    // Without scrolling, or with fit off, there are no fades, arrows, wheel or key handling.
    // scrollable alone still adds horizontalScroll.
    if (!scrollable || !shelf.fit) {
        // A plain Row unless the row scrolls and the shelf style's `fit` is on.
        if (centered) {
            // A row narrower than the space is centred in it; a wider one scrolls as usual.
            Box(modifier, contentAlignment = Alignment.TopCenter) {
                Row(
                    (if (scrollable) Modifier.horizontalScroll(state) else Modifier).padding(contentPadding),
                    horizontalArrangement, verticalAlignment,
                ) { content() }
            }
            return
        }
        Row(
            (if (scrollable) modifier.horizontalScroll(state) else modifier).padding(contentPadding),
            horizontalArrangement, verticalAlignment,
        ) { content() }
        return
    }
    val src = remember { MutableInteractionSource() }
    val hovered by src.collectIsHoveredAsState()
    var focused by remember { mutableStateOf(false) } // keyboard traversal shows the arrows too
    // Zero until the Box is first measured, so a press before that scrolls nothing.
    var width by remember { mutableStateOf(0) }
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    // At density 2.0 this is 240px per wheel step or arrow key, and notch is 96px.
    val smooth = with(density) { 120.dp.toPx() }   // wheel/key step magnitude
    val notch = with(density) { 48.dp.toPx() }     // one wheel notch

    // The first callback scrolls dir * smooth and the second scrolls notches * notch. Each
    // launches its own animation, so the callbacks return at once.
    val wheel = shelf.wheel(
        Modifier,
        { dir -> scope.launch { state.animateScrollBy(dir * smooth) } },
        { notches -> scope.launch { state.animateScrollBy(notches * notch) } },
    )

    val keys = Modifier.hScrollKeys(
        onFocus = { focused = it },
        reveal = { dir -> state.animateScrollBy(dir * smooth) },
    )

    Box(
        modifier.hoverable(src).onSizeChanged { width = it.width },
        contentAlignment = if (centered) Alignment.TopCenter else Alignment.TopStart,
    ) {
        Row(
            wheel
                .then(keys)
                .horizontalScroll(state)
                .padding(contentPadding),
            horizontalArrangement, verticalAlignment,
        ) { content() }

        // Edge fades toward [fade] on each side that has more content.
        if (state.canScrollBackward) {
            // Fades are declared after the Row so they draw over it, and before the arrows so the
            // arrows stay on top.
            Box(
                Modifier.align(Alignment.CenterStart).fillMaxHeight().width(FADE_WIDTH)
                    .background(Brush.horizontalGradient(listOf(fade, Color.Transparent)))
                    .testTag("hscroll-fade-start"),
            )
        }
        if (state.canScrollForward) {
            Box(
                Modifier.align(Alignment.CenterEnd).fillMaxHeight().width(FADE_WIDTH)
                    .background(Brush.horizontalGradient(listOf(Color.Transparent, fade)))
                    .testTag("hscroll-fade-end"),
            )
        }

        val show = hovered || focused
        // Each arrow needs hover or focus and room to scroll that way. It disappears once the
        // scroll reaches that end.
        if (show && state.canScrollBackward) {
            ScrollArrow(forward = false, Modifier.align(Alignment.CenterStart).padding(start = 2.dp), arrowSize) {
                // width is the Box's width in pixels, so at 1000px one press scrolls 700px.
                // Scrolling stops at either end of the state's range.
                scope.launch { state.animateScrollBy(-width * PAGE) }
            }
        }
        if (show && state.canScrollForward) {
            ScrollArrow(forward = true, Modifier.align(Alignment.CenterEnd).padding(end = 2.dp), arrowSize) {
                scope.launch { state.animateScrollBy(width * PAGE) }
            }
        }
    }
}

private const val PAGE = 0.7f                  // fraction of the viewport per chevron press
private val FADE_WIDTH = 28.dp

package com.talsatix.app.ui

import androidx.compose.foundation.gestures.ScrollableDefaults
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.talsatix.app.theme.OcDimens
import com.talsatix.ui.platform.LocalScreenWidthDp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import kotlin.math.floor
import kotlin.math.max
import kotlin.math.roundToInt

/** How horizontal shelves behave ([ShelfRow]); defaults to the peek style. */
val LocalShelfStyle = staticCompositionLocalOf { ShelfStyle.Peek }

/**
 * Whether the wide multi-column grid is active. Off by default, so the single-column layout is
 * unchanged.
 */
val LocalWideGrid = staticCompositionLocalOf { false }

/** Comfortable tile pitch for the wide grid. */
const val WIDE_PITCH_DP = 160
const val WIDE_GAP_DP = 24
/** The *shrunk* tile floor: squeeze tiles slightly before dropping a column, but never below this. */
const val WIDE_MIN_TILE_DP = 96

val WIDE_INSET = 16.dp
/**
 * Keep equal to WIDE_GAP_DP; the column count and the spacing use separate copies.
 */
val WIDE_GAP = 24.dp
/** Inner content inset for wide-mode content. */
val LocalWideInset = staticCompositionLocalOf { WIDE_INSET }

/**
 * Column count for a wide-grid body of [innerWidthDp].
 *
 *   1. **Baseline.**  `floor((innerWidthDp + gapDp) / pitchDp)` columns at the comfortable [pitchDp].
 *   2. **Drop columns** while the resulting tile would be narrower than [minTileDp].
 *   3. **Prefer two.** If that left fewer than two columns but a two-column tile still reaches
 *      [minTileDp], use two. Never fewer than one.
 */
fun wideColumns(
  innerWidthDp: Float,
  pitchDp: Int = WIDE_PITCH_DP,
  gapDp: Int = WIDE_GAP_DP,
  minTileDp: Int = WIDE_MIN_TILE_DP,
): Int {
  // Baseline at the comfortable pitch.
  var c = floor((innerWidthDp + gapDp) / pitchDp).toInt()
  // Drop columns until each tile is at least the minimum width.
  while (c > 1 && wideColumnsTile(innerWidthDp, gapDp, c) < minTileDp) c--
  // Two columns are preferred over one whenever the tiles stay readable.
  if (c < 2 && wideColumnsTile(innerWidthDp, gapDp, 2) >= minTileDp) c = 2
  // At 600dp: floor(624 / 160) = 3 tiles of 184dp. At 250dp the baseline is 1, but two 113dp tiles
  // reach the floor, so 2. Below the pitch the floor can give 0 (100dp gives 0, two 38dp tiles
  // fail), hence the clamp.
  return c.coerceAtLeast(1)
}

private fun wideColumnsTile(innerWidthDp: Float, gapDp: Int, c: Int): Float =
  (innerWidthDp - (c - 1) * gapDp) / c

/**
 * Edge inset for wide-surface content: [LocalWideInset] on the wide grid, 0 otherwise so other
 * layouts keep their edge.
 */
@Composable
fun wideInset(): Dp = if (LocalWideGrid.current) LocalWideInset.current else 0.dp

/** Grid gap: [WIDE_GAP] on the wide grid, [OcDimens.gridGap] else. */
@Composable
fun gridGapNow(): Dp = if (LocalWideGrid.current) WIDE_GAP else OcDimens.gridGap

/**
 * Column count a grid should render with: [wideColumns] on the wide grid, otherwise
 * [gridColumns] (font-scale aware).
 */
@Composable
fun gridColumnsNow(): Int {
  val w = LocalScreenWidthDp.current
  return if (LocalWideGrid.current) {
    // Available = screen width minus the inset and screen padding on each side.
    val insetDp = (LocalWideInset.current.value + OcDimens.screenPadding.value)
    wideColumns(innerWidthDp = w - 2 * insetDp)
  } else gridColumns(LocalDensity.current.fontScale, w)
}

/**
 * Number of roughly [minItem]-wide columns, separated by [gap], that fit in [rowWidth] after
 * [padding] on both sides. At least one.
 */
fun shelfColumns(rowWidth: Dp, minItem: Dp, padding: Dp, gap: Dp): Int =
  max(1, ((rowWidth - padding * 2 + gap) / (minItem + gap)).roundToInt())

/** Per-item width so [columns] items exactly fill the row. */
fun shelfItemWidth(rowWidth: Dp, columns: Int, padding: Dp, gap: Dp): Dp =
  (rowWidth - padding * 2 - gap * (columns - 1)) / columns

/**
 * Horizontally scrolling shelf.
 *
 * When the current [ShelfStyle] doesn't fit, this is a plain free-scrolling row of [minItem]-wide
 * items. Otherwise, with [fit], items are sized so whole columns fill the width (on the wide grid via
 * [wideColumns] with [widePitch] and [wideMinTile]) and flings snap to items. The style's wheel
 * handler and the arrow keys step one item at a time; while hovered or focused, arrows at the edges
 * page one view at a time.
 */
@Composable
fun ShelfRow(
  minItem: Dp,
  modifier: Modifier = Modifier,
  fit: Boolean = true,
  userScrollEnabled: Boolean = true,
  widePitch: Dp = WIDE_PITCH_DP.dp,
  wideMinTile: Dp = WIDE_MIN_TILE_DP.dp,
  content: LazyListScope.(itemWidth: Dp) -> Unit,
) {
  val wideGrid = LocalWideGrid.current
  // The wide grid always lays shelves out as fitted columns.
  val style = if (wideGrid && !LocalShelfStyle.current.fit) ShelfStyle(fit = true) else LocalShelfStyle.current
  val pad = OcDimens.screenPadding
  val gap = if (wideGrid) WIDE_GAP else OcDimens.gap

  if (!style.fit) {
    LazyRow(
      modifier = modifier,
      contentPadding = PaddingValues(horizontal = pad),
      horizontalArrangement = Arrangement.spacedBy(gap),
      userScrollEnabled = userScrollEnabled,
    ) { content(minItem) }
    // The unfitted style has no hover arrows, key paging or snapping.
    return
  }

  val hover = remember { MutableInteractionSource() }
  var focused by remember { mutableStateOf(false) }
  val density = LocalDensity.current
  // Hover is tracked on the whole box, so pointing at an arrow keeps the arrows shown.
  BoxWithConstraints(modifier.hoverable(hover)) {
    // 0 is only used when not fitting; shelfItemWidth is skipped then, so it never divides by
    // zero.
    val cols = if (!fit) 0 else if (wideGrid) {
      // Columns are counted on the width inside both paddings, using the integer gap, which must
      // stay equal to WIDE_GAP used in layout.
      wideColumns((maxWidth - pad * 2).value, widePitch.value.toInt(), WIDE_GAP_DP, wideMinTile.value.toInt())
    } else {
      shelfColumns(maxWidth, minItem, pad, gap)
    }
    val itemW = if (fit) shelfItemWidth(maxWidth, cols, pad, gap) else minItem
    val state = rememberLazyListState()
    val scope = rememberCoroutineScope()
    val hovered by hover.collectIsHoveredAsState()
    // Pending snap after wheel scrolling; restarted on every notch.
    var settle by remember { mutableStateOf<Job?>(null) }
    // Flings snap to items only when fitted; otherwise they scroll freely.
    val fling = if (fit) rememberSnapFlingBehavior(lazyListState = state) else ScrollableDefaults.flingBehavior()
    val row = style.wheel(
      Modifier,
      remember(state, scope, fit, cols) {
        { dir: Int ->
          val hasRoom = if (dir > 0) state.canScrollForward else state.canScrollBackward
          // Steps at an edge or during a running scroll are dropped rather than queued.
          if (hasRoom && !state.isScrollInProgress) {
            page(scope = scope, state = state, fit = fit, cols = cols, direction = dir, byPage = false)
          }
        }
      },
      remember(state, density, scope, fit, cols) {
        { notches: Float ->
          with(density) { state.dispatchRawDelta(notches * 48.dp.toPx()) }
          // Only the last notch's snap survives, so it runs 140ms after the wheel goes quiet.
          settle?.cancel()
          // Once the wheel has been quiet briefly, land on the nearest item.
          settle = scope.launch {
            delay(140)
            // Direction 0 settles on the nearest item without moving further.
            snapTo(state, fit, cols, 0, false)
          }
        }
      },
    )
    val keys = Modifier.hScrollKeys({ focused = it }, { dir -> snapTo(state, fit, cols, dir, false) })
    // When fitted, the edge padding sits outside the viewport and content padding is zero, so
    // items scrolled to land flush with the padded edge; clipToBounds hides items passing through
    // the padding.
    val lane = (if (fit) row.padding(horizontal = pad).clipToBounds() else row).then(keys)
    LazyRow(
      modifier = lane,
      state = state,
      contentPadding = PaddingValues(horizontal = if (fit) 0.dp else pad),
      horizontalArrangement = Arrangement.spacedBy(gap),
      flingBehavior = fling,
      userScrollEnabled = userScrollEnabled,
    ) { content(itemW) }
    // Vertically center the arrows on the tiles.
    val arrowTop = (itemW - OcDimens.minTouch) / 2
    // An arrow shows only while hovered or focused and there is content on its side.
    if ((hovered || focused) && state.canScrollBackward) {
      ScrollArrow(false, Modifier.align(Alignment.TopStart).padding(start = 4.dp, top = arrowTop)) {
        page(scope = scope, state = state, fit = fit, cols = cols, direction = -1, byPage = true)
      }
    }
    if ((hovered || focused) && state.canScrollForward) {
      ScrollArrow(true, Modifier.align(Alignment.TopEnd).padding(top = arrowTop, end = 4.dp)) {
        page(scope = scope, state = state, fit = fit, cols = cols, direction = 1, byPage = true)
      }
    }
  }
}

// Land on the nearest whole item, moved by [direction] steps: one item per step, or — when
// [byPage] — one view of items per step.
private suspend fun snapTo(
  state: LazyListState,
  fit: Boolean,
  cols: Int,
  direction: Int,
  byPage: Boolean,
) {
  val info = state.layoutInfo
  // With nothing laid out there is no item to land on, so the call does nothing.
  val first = info.visibleItemsInfo.firstOrNull() ?: return
  // Past half of the first item's width, the next item is the nearest; with 200px items and a
  // 120px offset it lands on first.index + 1.
  val landed = first.index + if (state.firstVisibleItemScrollOffset > first.size / 2) 1 else 0
  // A page is the column count when fitted, else the visible items minus the partly cropped one.
  val step = when {
    !byPage -> 1
    // When fitted, a page replaces exactly one view of whole columns.
    fit -> cols
    else -> max(1, info.visibleItemsInfo.size - 1)
  }
  // The upper bound is kept at zero or more, so coerceIn always has a valid range.
  state.animateScrollToItem((landed + direction * step).coerceIn(0, max(0, info.totalItemsCount - 1)))
}

// Fire-and-forget snap from a click, key or wheel step.
private fun page(
  scope: CoroutineScope,
  state: LazyListState,
  fit: Boolean,
  cols: Int,
  direction: Int,
  byPage: Boolean,
) {
  // Launched so click and key handlers need not suspend; a newer scroll on the state cancels an
  // animation still running.
  scope.launch { snapTo(state, fit, cols, direction, byPage) }
}

package com.talsatix.app.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import com.talsatix.app.theme.OcColors
import com.talsatix.app.theme.OcDimens

// The artwork page: the fitted layout when requested, otherwise a scrolling list that
// returns to the top when the reset key changes and follows scroll requests.
@Composable
fun ArtworkPage(
    art: String?,
    live: Boolean,
    ring: Boolean,
    ringMode: NowRingMode,
    onArt: ((cx: Int, cy: Int, art: Int, beat: Float) -> Unit)?,
    title: String,
    line: String?,
    primary: @Composable () -> Unit,
    statusBlock: (@Composable () -> Unit)? = null,
    /** Scroll the list to this index when the request changes. */
    scrollTo: ScrollRequest? = null,
    status: @Composable () -> Unit,
    onAir: (@Composable () -> Unit)?,
    /** Nested scroll connection attached to the list. */
    connection: NestedScrollConnection,
    modifier: Modifier = Modifier,
    /** The list scrolls back to the top whenever this changes. */
    resetKey: Any? = null,
    /** Draw the fitted layout instead of the scrolling list. */
    fit: Boolean = false,
    /** Largest size of the artwork in the fitted layout. */
    artMax: Dp = OcDimens.nowPageArt,
    /** Whether the title/line/chip block is drawn. */
    showInfo: Boolean = true,
    /** Which artwork layer this page draws. Defaults to the whole artwork. */
    part: ArtPart? = ArtPart.ALL,
    /** Controls painted over the artwork. */
    artOverlay: (@Composable BoxScope.() -> Unit)? = null,
    /** Scale-crop the artwork to the square. */
    artCover: Boolean = false,
    items: LazyListScope.() -> Unit,
) {
    // The fitted layout gets neither scrollTo nor connection, so scroll requests and the nested
    // scroll connection only take effect on the list below.
    if (fit) {
        FittedArtworkPage(
            art, live, ring, ringMode, onArt, title, line, primary, statusBlock, status,
            onAir, modifier, resetKey, items, artMax, showInfo, part, artOverlay, artCover)
        // Returning here keeps the list state and both effects from being created for the fitted
        // layout.
        return
    }
    // Back to the top whenever the page changes.
    val list = rememberLazyListState()
    // This also runs on first composition, even with a null key, so a fresh page always starts at
    // the top; the jump is not animated.
    LaunchedEffect(resetKey) { list.scrollToItem(0) }
    // Animate to the requested row (keyed only on the request).
    LaunchedEffect(scrollTo) {
        // Null and negative indices are ignored. The effect restarts only when the request
        // changes, so a request equal to the previous one does not scroll again.
        if (scrollTo != null && scrollTo.index >= 0) list.animateScrollToItem(scrollTo.index)
    }
    LazyColumn(
        modifier = modifier.fillMaxSize().nestedScroll(connection),
        state = list,
        contentPadding = PaddingValues(top = OcDimens.gap),
        verticalArrangement = Arrangement.spacedBy(OcDimens.gap),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // These arguments are positional and must follow artworkPageContent's parameter order.
        // Several share a type (the composable lambdas, the booleans), so a swap would still
        // compile.
        artworkPageContent(
            live,
            onAir,
            items,
            ring,
            ringMode,
            art,
            onArt,
            artCover,
            artOverlay,
            primary,
            title,
            statusBlock,
            line,
            status,
            this,
        )
    }
}

/**
 * The list content of [ArtworkPage]: the info card, then the items the caller hands in.
 */
private fun artworkPageContent(
    live: Boolean,
    onAir: (@Composable () -> Unit)?,
    items: LazyListScope.() -> Unit,
    ring: Boolean,
    ringMode: NowRingMode,
    art: String?,
    onArt: ((Int, Int, Int, Float) -> Unit)?,
    artCover: Boolean,
    artOverlay: (@Composable BoxScope.() -> Unit)?,
    primary: @Composable () -> Unit,
    title: String,
    statusBlock: (@Composable () -> Unit)?,
    line: String?,
    status: @Composable () -> Unit,
    scope: LazyListScope,
) {
    scope.apply {
        // A live page draws neither the artwork nor the title nor primary; only the non-live card
        // shows them.
        if (live) {
            // A live page leads with its line, the status block, the chip and the listener count.
            item {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = OcDimens.xl),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally) {
                // line may be null and is passed as it is. With no wrapping and an ellipsis, the
                // row stays on one line.
                UI.MetaRow(
                    spans = listOf(line),
                    style = MaterialTheme.typography.labelLarge,
                    color = OcColors.inkMuted,
                    softWrap = false,
                    overflow = TextOverflow.Ellipsis,
                )
                statusBlock?.invoke()
                status()
                onAir?.invoke()
                }
            }
        } else {
            // The artwork and its header, status chip and listener count form one card.
            item { PageCard(
                modifier = Modifier.fillMaxWidth(), art, live, ring, ringMode, onArt, artCover,
                artOverlay,
            ) {
                    // Order in the card: title, status block, line, status chip, primary control,
                    // then onAir.
                    Column(
                        verticalArrangement = Arrangement.spacedBy(OcDimens.tight),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        UI.Line(title, style = MaterialTheme.typography.headlineLarge, color = OcColors.onSurface)
                        // The status line sits under the title.
                        statusBlock?.invoke()
                        line?.let {
                            UI.Line(it, style = MaterialTheme.typography.titleSmall, color = OcColors.onSurface)
                        }
                        status()
                        primary()
                        onAir?.invoke()
                    }
                }
            }
        }
        // The caller's rows follow the card.
        items()
    }
}

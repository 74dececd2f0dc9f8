package com.talsatix.app.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocClickable
import com.talsatix.app.theme.ocTestId
import com.talsatix.shared.player.NowPage

/**
 * Binds the generic track to NowPage labels and test ids; onSelect receives the tapped page.
 */
@Composable
fun NowTabs(
    pages: List<NowPage>,
    selected: NowPage,
    compact: Boolean,
    onSelect: (NowPage) -> Unit,
    modifier: Modifier = Modifier,
) {
    TabTrack(
        pages, selected, compact,
        labelOf = { pageLabel(it) }, idOf = { pageTestId(it) }, onSelect = onSelect, modifier = modifier,
    )
}

/** Shared horizontally scrollable tab track. Compact tabs keep a minimum width;
 *  regular tabs share the row width equally. */
@Composable
private fun <T> TabTrack(
    pages: List<T>,
    selected: T,
    compact: Boolean,
    labelOf: @Composable (T) -> String,
    idOf: (T) -> String,
    onSelect: (T) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = MaterialTheme.colorScheme
    HScrollRow(modifier) {
        for (page in pages) {
            // Selection is by equality, so if selected is not in pages no tab is highlighted, and
            // equal duplicates all highlight together.
            val on = page == selected
            val text = labelOf(page)
            // Compact tabs keep a minimum width and may run past the row width; regular tabs take
            // equal weighted shares. The selected state sits on the same clickable node that
            // carries the Tab role.
            Box(
                modifier = (if (compact) Modifier.widthIn(min = OcDimens.tabMinCompact) else Modifier.weight(1f))
                    .ocClickable(text, role = Role.Tab) { onSelect(page) }
                    .semantics(mergeDescendants = false) { this.selected = on }
                    .ocTestId(idOf(page)),
                contentAlignment = Alignment.Center,
            ) {
                // Half the tab inset on each side, so two neighbouring pills are one full tabInset
                // apart.
                Box(
                    modifier = Modifier
                        .padding(horizontal = OcDimens.tabInset / 2, vertical = OcDimens.tabInset)
                        .fillMaxWidth().height(OcDimens.nowTab).clip(RoundedCornerShape(OcDimens.smallGap))
                        .background(if (on) colors.primary else colors.surfaceContainer)
                        .padding(horizontal = OcDimens.gap),
                    contentAlignment = Alignment.Center,
                ) {
                    // One line only, so a long label never makes one tab taller than its
                    // neighbours.
                    Text(
                        text,
                        color = if (on) colors.onPrimary else colors.onSurfaceVariant,
                        fontWeight = if (on) androidx.compose.ui.text.font.FontWeight.Bold
                            else androidx.compose.ui.text.font.FontWeight.Medium,
                        maxLines = 1,
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
            }
        }
    }
}

/**
 * Forwards every argument unchanged and fixes artFit to NowArtFit, so callers of this overload
 * never supply their own fitting.
 */
@Composable
fun ArtworkPage(
    art: String?, live: Boolean,
    ring: Boolean,
    ringMode: NowRingMode,
    onArt: (Float, Float, Float, Float) -> Unit,
    title: String, line: String,
    primary: @Composable () -> Unit,
    statusBlock: @Composable () -> Unit,
    scrollTo: ScrollRequest?,
    status: @Composable () -> Unit,
    onAir: @Composable () -> Unit,
    connection: NestedScrollConnection,
    modifier: Modifier, resetKey: Any, fit: Boolean,
    artMax: Dp, showInfo: Boolean, part: ArtPart,
    artOverlay: @Composable (Float, Float, Float) -> Unit,
    artCover: Boolean,
    items: LazyListScope.() -> Unit,
) = ArtworkPage(
    art = art, live = live, ring = ring, ringMode = ringMode, onArt = onArt, title = title, line = line,
    primary = primary, statusBlock = statusBlock, scrollTo = scrollTo, status = status, onAir = onAir,
    connection = connection, modifier = modifier, resetKey = resetKey, fit = fit, artMax = artMax,
    showInfo = showInfo, part = part, artOverlay = artOverlay, artCover = artCover, items = items,
    artFit = { size, modifier -> NowArtFit(size, modifier) },
)

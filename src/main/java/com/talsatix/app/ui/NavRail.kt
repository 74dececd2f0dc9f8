/*
 * Draws a full-height navigation column with one cell per tab and reports clicks back to the
 * caller. The caller owns selection: it passes the current tab and `onSelect`, each cell compares
 * its own tab with `selected` to decide its highlight, and a click only calls the callback. The
 * `labels` flag switches the rail width, top padding, cell gap and captions together, so the two
 * layouts never mix. The only state held here is the remembered scroll position.
 */
package com.talsatix.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocTestId
import com.talsatix.shared.nav.Tab
import com.talsatix.shared.nav.phoneTabs
import com.talsatix.ui.icons.OcIcon
import com.talsatix.ui.material.OcSurface
import com.talsatix.ui.material.SolidOcMaterials
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/**
 * Expanded nav rail: a vertical strip in the same solid material as the tab bar, with one
 * [TabItem] cell per tab inside a [selectableGroup], plus an optional "more" cell.
 *
 * [backdropLip] stays off for every cell.
 */
@Composable
public fun NavRail(
    selected: Tab,
    onSelect: (Tab) -> Unit,
    onMore: (() -> Unit)?,
    labels: Boolean,
    tabs: List<Tab> = phoneTabs,
): Unit {
    // The rail uses the tab bar's solid material.
    val rail = SolidOcMaterials.material(OcSurface.TabBar)
    // Colour, tonal elevation and the backdrop modifier all come from the same material, so the
    // rail matches the tab bar's look.
    Surface(
        modifier = Modifier.fillMaxHeight() then rail.backdrop,
        color = rail.color,
        tonalElevation = rail.tonalElevation,
    ) {
        // Modifier order matters: inset padding sits outside the scroll, so inset space stays
        // fixed while tabs scroll. Width then applies inside it, making the total rail width the
        // start inset plus railLabels or railIcons. Top padding comes after the scroll, so it
        // scrolls away with the cells.
        Column(
            modifier =
                Modifier
                    .fillMaxHeight()
                    // Pad only the start and vertical safe-drawing insets.
                    .windowInsetsPadding(
                        WindowInsets.safeDrawing.only(
                            WindowInsetsSides.Start + WindowInsetsSides.Vertical,
                        ),
                    )
                    // On a short screen the tab list scrolls.
                    .verticalScroll(rememberScrollState())
                    .width(if (labels) OcDimens.railLabels else OcDimens.railIcons)
                    .padding(top = if (labels) OcDimens.railTopLabels else OcDimens.railTopIcons)
                    .selectableGroup()
                    .ocTestId("frame.rail"),
            verticalArrangement = Arrangement.spacedBy(
                if (labels) OcDimens.railGapLabels else OcDimens.railGapIcons,
            ),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Each click lambda is remembered per onSelect and tab, so a cell gets a new lambda
            // only when one of those changes. If `selected` is not in `tabs`, no cell is
            // highlighted.
            tabs.forEach { tab ->
                TabItem(
                    icon = tabIcon(tab),
                    label = ocString(tabLabel(tab)),
                    selected = tab == selected,
                    onClick = remember(onSelect, tab) { { onSelect(tab) } },
                    modifier = Modifier.fillMaxWidth().ocTestId(tabTestId(tab)),
                    pillWidth = OcDimens.railPillWidth,
                    pillHeight = OcDimens.railPillHeight,
                    caption = labels,
                )
            }
            // A null onMore hides the extra cell entirely.
            if (onMore != null) {
                // This cell is never highlighted. It uses the same pill size and caption flag as
                // the tab cells so it lines up with them.
                TabItem(
                    icon = OcIcon.grid,
                    label = ocString(OcStr.nav_more),
                    selected = false,
                    onClick = onMore,
                    modifier = Modifier.fillMaxWidth().ocTestId("tab.more"),
                    pillWidth = OcDimens.railPillWidth,
                    pillHeight = OcDimens.railPillHeight,
                    caption = labels,
                )
            }
        }
    }
}

/*
 * Maps each tab to a caption string, an icon and a test id, and lays those tabs out as a bottom
 * bar of equal-width cells. TabBar draws one TabItem per entry of the tab list, in list order, and
 * adds a More cell when a callback is supplied. The caller owns the selection: it passes the
 * selected tab in and learns of taps through onSelect, so the bar keeps no selection state of its
 * own. Each TabItem shares one interaction source between its whole cell and its pill, so a tap
 * anywhere in the cell ripples inside the pill.
 */
package com.talsatix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.indication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.talsatix.app.theme.LocalOcColors
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocClickable
import com.talsatix.app.theme.ocTestId
import com.talsatix.shared.nav.Tab
import com.talsatix.shared.nav.phoneTabs
import com.talsatix.ui.icons.OcIcon
import com.talsatix.ui.icons.ocIcon
import com.talsatix.ui.material.OcBar
import com.talsatix.ui.material.OcSurface
import com.talsatix.ui.material.ocMaterial
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/**
 * The when is exhaustive with no else branch, so adding a Tab value stops compilation until it is
 * mapped here. RADIO and PODCASTS reuse the search tile strings.
 */
fun tabLabel(tab: Tab): OcStr = when (tab) {
    Tab.WAVES -> OcStr.tab_home
    Tab.SEARCH -> OcStr.tab_search
    Tab.LIBRARY -> OcStr.tab_library
    Tab.YOU -> OcStr.tab_you
    Tab.RADIO -> OcStr.search_tile_radio
    Tab.PODCASTS -> OcStr.search_tile_podcasts
}

/**
 * The More cell's id, "tab.more", is set in TabBar and does not come from this mapping.
 */
fun tabTestId(tab: Tab): String = when (tab) {
    Tab.WAVES -> "tab.home"
    Tab.SEARCH -> "tab.search"
    Tab.LIBRARY -> "tab.library"
    Tab.YOU -> "tab.you"
    Tab.RADIO -> "tab.radio"
    Tab.PODCASTS -> "tab.podcasts"
}

/**
 * Like the two mappings above, every Tab value must have a branch here.
 */
fun tabIcon(tab: Tab): OcIcon = when (tab) {
    Tab.WAVES -> OcIcon.home
    Tab.SEARCH -> OcIcon.search
    Tab.LIBRARY -> OcIcon.library
    Tab.YOU -> OcIcon.user
    Tab.RADIO -> OcIcon.radio
    Tab.PODCASTS -> OcIcon.mic
}

/**
 * The bottom tab bar with an optional trailing "More" (`grid`) item.
 * The bar is the tab bar height plus the navigation-bar inset; the tab row itself
 * is padded above the inset.
 */
@Composable
fun TabBar(
    selected: Tab,
    onSelect: (Tab) -> Unit,
    onMore: (() -> Unit)?,
    tabs: List<Tab> = phoneTabs,
) {
    val barSurface = ocMaterial(OcSurface.TabBar)
    // Converts the bottom navigation-bar inset from pixels to Dp with the current density. For
    // example, 48 px at density 2 gives 24 dp.
    val navBottom = with(LocalDensity.current) { WindowInsets.navigationBars.getBottom(this).toDp() }
    // OcBar gets the full height, so its surface reaches behind the system navigation bar.
    OcBar(OcSurface.TabBar, OcDimens.tabBarHeight + navBottom) {
    Surface(
        modifier = Modifier.then(barSurface.backdrop),
        color = barSurface.color,
        tonalElevation = barSurface.tonalElevation,
    ) {
        // The inset padding comes before height, so the height sizes the content inside that
        // padding. This keeps the row's total height equal to what OcBar was given.
        Row(
            Modifier
                .fillMaxWidth()
                .windowInsetsPadding(WindowInsets.navigationBars)
                .height(OcDimens.tabBarHeight) // inner bar content height
                .selectableGroup(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Every cell has weight 1f, so the width is split evenly. Four tabs plus More give
            // each cell one fifth. A tab shows as selected only when it equals the selected
            // argument.
            for (tab in tabs) {
                TabItem(
                    icon = tabIcon(tab),
                    label = ocString(tabLabel(tab)),
                    selected = tab == selected,
                    modifier = Modifier.weight(1f).ocTestId(tabTestId(tab)),
                    onClick = { onSelect(tab) },
                )
            }
            // The More cell is never drawn as selected, and its callback is passed through
            // unchanged.
            onMore?.let { more ->
                TabItem(
                    icon = OcIcon.grid,
                    label = ocString(OcStr.nav_more),
                    selected = false,
                    modifier = Modifier.weight(1f).ocTestId("tab.more"),
                    onClick = more,
                )
            }
        }
    }
    }
}

/** One tab cell: a pill behind the icon, with an optional caption below. */
@Composable
fun TabItem(
    icon: OcIcon,
    label: String,
    selected: Boolean,
    modifier: Modifier,
    pillWidth: Dp = OcDimens.tabPillWidth,
    pillHeight: Dp = OcDimens.tabPillHeight,
    caption: Boolean = false,
    fillHeight: Boolean = true,
    onClick: () -> Unit,
) {
    // Shared by the cell's click handling and the pill's ripple indication.
    val source = remember { MutableInteractionSource() }
    // With fillHeight on, the whole bar height is tappable rather than just the pill. The selected
    // flag is exposed through semantics for accessibility.
    Column(
        modifier
            .then(if (fillHeight) Modifier.fillMaxHeight() else Modifier)
            .ocClickable(
                label,
                Role.Tab,
                source,
                onClick,
            )
            .semantics { this.selected = selected },
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Clipping before the background and the indication keeps both the highlight and the
        // ripple inside the pill shape.
        Box(
            Modifier
                .size(pillWidth, pillHeight)
                .clip(CircleShape)
                .background(if (selected) Color(LocalOcColors.current.highlight) else Color.Transparent)
                .indication(source, ripple()),
            contentAlignment = Alignment.Center,
        ) {
            // The label reaches ocClickable on the cell instead of the icon. Selected cells tint
            // with onSurface and the others with onSurfaceVariant.
            Icon(
                painter = ocIcon(icon),
                contentDescription = null,
                modifier = Modifier.size(OcDimens.tabIcon),
                tint = if (selected) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // TabBar never sets caption, so its cells show icons only.
        if (caption) {
            Text(
                text = label,
                modifier = Modifier.padding(top = 4.dp),
                color = if (selected) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

/*
 * Helpers and two composables for switching a view between list and grid layout. Modes are saved
 * with formatListMode and read back with parseListMode, which falls back to a caller default.
 * ViewToggle only reports the next mode through onSwitch, so the caller keeps the state. GridTile
 * draws one square cell and handles its taps.
 */
package com.talsatix.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextOverflow
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocClickable
import com.talsatix.app.theme.ocTestId
import com.talsatix.ui.icons.OcIcon
import com.talsatix.ui.icons.ocIcon
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

fun ViewSegment.logTag(): String =
    if (hub) "OcHub" else "OcLibrary"

fun ViewSegment.logLine(mode: ListMode): String =
    "view ${if (hub) "screen" else "segment"}=$name mode=${mode.name}"

fun formatListMode(mode: ListMode): String =
    mode.name.lowercase()

/**
 * Input is trimmed and lowercased, so " Grid " gives GRID. Null or any other text returns default.
 */
fun parseListMode(raw: String?, default: ListMode): ListMode =
    when (raw?.trim()?.lowercase()) {
        "list" -> ListMode.LIST
        "grid" -> ListMode.GRID
        else -> default
    }

/**
 * Any mode other than LIST maps to LIST.
 */
fun ListMode.other(): ListMode =
    if (this == ListMode.LIST) ListMode.GRID else ListMode.LIST

fun gridColumns(fontScale: Float, widthDp: Int): Int =
    when {
        // Large font wins over width. Scale 1.6 at 400dp gives 2, scale 1.0 at 360dp gives 3, and
        // 320dp gives 2.
        fontScale > 1.5f -> 2
        widthDp >= 340 -> 3
        else -> 2
    }

/** List/Grid mode toggle. */
@Composable
fun ViewToggle(
    mode: ListMode,
    onSwitch: (ListMode) -> Unit,
    modifier: Modifier = Modifier,
) {
    val listing = mode == ListMode.LIST
    // The label names the mode a tap switches to, while state names the current mode. When
    // listing, a screen reader hears the grid action with list as the state.
    val lead = ocString(if (listing) OcStr.list_view_as_grid else OcStr.list_view_as_list)
    val state = ocString(if (listing) OcStr.list_view_state_list else OcStr.list_view_state_grid)
    Box(
        modifier = modifier
            .ocClickable(
                label = lead,
                role = Role.Button,
                onClick = { onSwitch(mode.other()) },
            )
            .semantics { stateDescription = state }
            .ocTestId("list.viewtoggle"),
        contentAlignment = Alignment.Center,
    ) {
        // The icon also shows the target mode. Its description is null because the clickable Box
        // carries the label.
        Icon(
            painter = ocIcon(if (listing) OcIcon.grid else OcIcon.list),
            contentDescription = null,
            modifier = Modifier.padding(OcDimens.smallGap),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/** One grid cell: square artwork + title below. */
@Composable
fun GridTile(
    title: String,
    artwork: String?,
    spoken: String,
    fit: Boolean,
    openable: Boolean,
    onOpen: () -> Unit,
    onMenu: (() -> Unit)?,
    menuLabel: String,
    modifier: Modifier = Modifier,
    badge: (@Composable () -> Unit)? = null,
    markSlug: String? = null,
    menu: ItemMenuRequest? = null,
) {
    val colors = MaterialTheme.colorScheme
    val cellModifier = modifier.fillMaxWidth().ocTestId("grid.tile")
    // With onMenu, a long press opens the menu and a tap on an unopenable tile falls back to it.
    // Otherwise a menu request goes through itemMenu. Without either, tapping an unopenable tile
    // does nothing.
    val tapped = when {
        onMenu != null -> cellModifier.ocClickable(
            label = spoken,
            longLabel = menuLabel,
            onLongClick = onMenu,
            role = Role.Button,
        ) { if (openable) onOpen() else onMenu() }
        menu != null -> cellModifier.itemMenu(menu, spoken, Role.Button) {
            if (openable) onOpen()
        }
        else -> cellModifier.ocClickable(
            label = spoken,
            role = Role.Button,
        ) { if (openable) onOpen() }
    }
    Column(
        modifier = tapped,
        verticalArrangement = Arrangement.spacedBy(OcDimens.smallGap / 2),
    ) {
        // aspectRatio(1f) makes the artwork square at full column width.
        Box(Modifier.fillMaxWidth().aspectRatio(1f), contentAlignment = Alignment.TopStart) {
            OcArtworkTile(
                url = artwork,
                title = title,
                modifier = Modifier.fillMaxSize(),
                fit = fit,
                markSlug = markSlug,
            )
            // The badge is drawn after the artwork, so it sits on top at the top-start corner.
            badge?.invoke()
        }
        Text(
            text = title,
            color = colors.onBackground,
            style = MaterialTheme.typography.labelLarge,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

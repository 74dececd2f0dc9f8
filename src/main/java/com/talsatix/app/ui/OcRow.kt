package com.talsatix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.openingMark
import com.talsatix.app.theme.ocTestId
import com.talsatix.shared.catalog.stationLogoFallback
import com.talsatix.ui.icons.OcIcon
import com.talsatix.ui.icons.ocIcon

/** First letter/digit of [title], uppercased, or "?" when it has none. */
fun tileInitial(title: String): String =
    title.trim().firstOrNull { it.isLetterOrDigit() }?.toString()?.uppercase() ?: "?"

/** Rounded artwork tile for catalog lists. With no [url] it paints a placeholder instead: a music
 *  glyph for a [track], a layers glyph for a [collection], otherwise the initial of [title].
 *  When [markSlug] resolves to a station badge and [badged] is set, the tile is wrapped and the
 *  badge is drawn in its top-end corner. A null [size] leaves sizing to [modifier]. */
@Composable
fun OcArtworkTile(
    url: String?,
    title: String,
    modifier: Modifier = Modifier,
    size: Dp? = OcDimens.rowArtwork,
    fit: Boolean = false,
    corner: Dp = OcDimens.cardCorner,
    track: Boolean = false,
    collection: Boolean = false,
    glyph: Dp = OcDimens.icon,
    markSlug: String? = null,
    badged: Boolean = true,
) {
    // The badge lookup is skipped when there is no slug or badging is off. A slug that resolves to
    // NONE renders as a plain tile.
    val badge = if (markSlug != null && badged) LocalStationBadges.current.of(markSlug) else StationBadge.NONE
    if (badge != StationBadge.NONE) {
        // Corner badge wraps the whole tile. The nested tile renders unbadged so the badge is drawn
        // exactly once.
        val outer = if (size != null) modifier.size(size) else modifier
        Box(modifier = outer) {
            // badged = false makes the nested call skip the badge lookup, which ends the recursion
            // after one level. markSlug is still passed so openingMark applies to the inner tile.
            OcArtworkTile(
                url = url,
                title = title,
                modifier = Modifier.fillMaxSize(),
                size = null,
                fit = fit,
                corner = corner,
                track = track,
                collection = collection,
                glyph = glyph,
                markSlug = markSlug,
                badged = false,
            )
            StationBadgeMark(badge = badge, modifier = Modifier.align(Alignment.TopEnd))
        }
        return
    }
    val scheme = MaterialTheme.colorScheme
    val sized = if (size != null) modifier.size(size) else modifier
    // The background is added after the clip, so each placeholder fill is clipped to the rounded
    // corners too.
    val shaped = sized.openingMark(markSlug, corner).clip(RoundedCornerShape(corner))
    // Without a URL a placeholder is painted instead of the artwork image.
    if (url.isNullOrBlank() && track) {
        // Track is checked before collection, so a blank URL with both flags set shows the music
        // glyph.
        Box(modifier = shaped.background(scheme.surfaceContainerHigh), contentAlignment = Alignment.Center) {
            Icon(
                ocIcon(OcIcon.music),
                contentDescription = null,
                modifier = Modifier.size(glyph),
                tint = scheme.onSurfaceVariant,
            )
        }
    } else if (url.isNullOrBlank() && collection) {
        Box(modifier = shaped.background(scheme.surfaceContainerHigh), contentAlignment = Alignment.Center) {
            Icon(
                ocIcon(OcIcon.layers),
                contentDescription = null,
                modifier = Modifier.size(glyph),
                tint = scheme.onSurfaceVariant,
            )
        }
    } else if (url.isNullOrBlank()) {
        // For example, the title "  ¡ola" gives "O", "7 Days" gives "7", and "!!!" gives "?".
        Box(modifier = shaped.background(scheme.surfaceVariant), contentAlignment = Alignment.Center) {
            Text(
                text = tileInitial(title),
                style = MaterialTheme.typography.titleMedium,
                color = scheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
        }
    } else {
        // url is non-blank here, since every blank or null case returned a placeholder above.
        Artwork(
            url = url,
            contentDescription = null,
            modifier = shaped,
            fit = fit,
            fallbackUrl = stationLogoFallback(url),
        )
    }
}

/**
 * A list row: a [title], optional [meta] line, an [artwork] tile (or a [leading] override),
 * optional [extra] content below the text, and an optional [trailing] control.
 *
 * [emphasis] bolds the title and [dim] mutes its colour. With [onClick] the row content becomes a
 * button labeled [clickLabel] that also carries the long-press item menu for [menu]. When [menu] is
 * set and an item-menu host is provided, a trailing menu button is shown as well.
 */
@Composable
fun OcRow(
    title: String,
    meta: String?,
    artwork: String?,
    modifier: Modifier = Modifier,
    fit: Boolean = false,
    dim: Boolean = false,
    clickLabel: String? = title,
    onClick: (() -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
    extra: (@Composable ColumnScope.() -> Unit)? = null,
    leading: (@Composable () -> Unit)? = null,
    emphasis: Boolean = false,
    markSlug: String? = null,
    menu: ItemMenuRequest? = null,
) {
    val scheme = MaterialTheme.colorScheme
    // The menu button only shows for a row with a menu request inside a provided item-menu host.
    val hasItemMenu = menu != null && LocalItemMenu.current != null
    // A trailing control (or the menu button) owns the end inset, so the row drops its end padding.
    Row(
        modifier = modifier.fillMaxWidth().heightIn(min = OcDimens.rowMinHeight).padding(
            start = OcDimens.screenPadding,
            end = if (trailing != null || hasItemMenu) 0.dp else OcDimens.screenPadding,
        ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Tappable rows get click and long-press menu handling; the rest stay inert.
        Row(
            modifier = (if (onClick != null) {
                // The weight comes first so the click and long-press area spans only the content,
                // not the trailing slot. Because clickLabel defaults to title, accessibility reads
                // the title unless a label is passed.
                Modifier.weight(1f).itemMenu(menu, clickLabel ?: title, Role.Button, onClick)
            } else {
                Modifier.weight(1f)
            }).ocTestId("row").padding(vertical = OcDimens.rowPadding),
            horizontalArrangement = Arrangement.spacedBy(OcDimens.gap),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A custom leading slot replaces the artwork tile.
            if (leading != null) leading() else OcArtworkTile(artwork, title, fit = fit, markSlug = markSlug)
            // The weight gives the text column the width left after the tile. Long titles then
            // ellipsize instead of pushing the tile or trailing control off screen.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    text = title,
                    style = if (emphasis) {
                        MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold)
                    } else {
                        MaterialTheme.typography.titleMedium
                    },
                    color = if (dim) scheme.onSurfaceVariant else scheme.onBackground,
                    maxLines = 2, overflow = TextOverflow.Ellipsis,
                )
                // A blank meta is skipped entirely, so no empty line or extra 2dp gap appears
                // under the title.
                if (!meta.isNullOrBlank()) {
                    Text(
                        text = meta,
                        style = MaterialTheme.typography.bodyMedium,
                        color = scheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // Extra content runs in this ColumnScope, so it stacks below the text with the
                // same 2dp spacing.
                extra?.invoke(this)
            }
        }
        // Because the trailing control sits outside the clickable inner row, tapping it does not
        // fire onClick.
        trailing?.invoke()
        // Outside the clickable content, so the menu button stays its own control.
        if (hasItemMenu) ItemMenuButton(request = menu)
    }
}

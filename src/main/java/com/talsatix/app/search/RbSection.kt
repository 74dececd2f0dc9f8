/*
 * Renders the radio-browser part of search results in Compose: a header, then one tappable row per
 * station. Each row reads two composition locals, a station opener and an optional suggest
 * handler, so these come from whatever provides them higher in the tree. A row tap runs the
 * caller's onSave first and only then calls the opener with the station converted by
 * toCatalogStation. When the suggest local is null, rows simply omit the suggest link.
 */
package com.talsatix.app.search

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow

import com.talsatix.app.station.LocalStationOpen
import com.talsatix.app.station.LocalSuggestStation
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocClickable
import com.talsatix.app.theme.ocTestId
import com.talsatix.app.ui.OcArtworkTile
import com.talsatix.shared.sources.radiobrowser.RbStation
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/** Header for the radio-browser section: a title plus a short note. */
@Composable
fun RbSectionHeader() {
    // Horizontal padding uses the same screenPadding as RbRowItem, so the header text lines up
    // with the row content below it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = OcDimens.screenPadding, vertical = OcDimens.smallGap),
    ) {
        Text(
            text = ocString(OcStr.radio_browser_section_title),
            style = MaterialTheme.typography.titleMedium,
            color = MaterialTheme.colorScheme.onBackground,
        )
        // The note uses onSurfaceVariant, the same colour as each row's meta line, so it reads as
        // secondary to the title.
        Text(
            text = ocString(OcStr.radio_browser_section_note),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * A radio-browser row: logo tile + name + a meta line (the first tag + country).
 * Tapping the row saves the station and then opens it.
 */
@Composable
fun RbRowItem(station: RbStation, onSave: (RbStation) -> Unit) {
    val open = LocalStationOpen.current
    // This local is nullable; the null case is what hides the suggest link further down.
    val suggest = LocalSuggestStation.current
    // Raw first tag + country, middle-dot separated; shown single-line and end-truncated.
    val primaryTag = station.tags?.split(',')?.firstOrNull()?.trim()?.ifEmpty { null }
    // Example: tags "jazz, blues" with country "France" gives "jazz · France"; tags ", rock" gives
    // an empty first tag, which becomes null, so only "France" remains; with no tags and no
    // country the result is empty. The accessibility label drops an empty meta, so it never ends
    // in a stray comma.
    val meta = listOfNotNull(primaryTag, station.country).joinToString(" · ")
    // The whole row is one accessible button that saves and opens the station.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .ocClickable(
                label = listOf(station.name, meta).filter { it.isNotEmpty() }.joinToString(", "),
                role = Role.Button,
                onClick = {
                    onSave(station)
                    open("", station.toCatalogStation())
                },
            )
            .ocTestId("row")
            .heightIn(min = OcDimens.rowMinHeight)
            .padding(horizontal = OcDimens.screenPadding, vertical = OcDimens.rowPadding),
        horizontalArrangement = Arrangement.spacedBy(OcDimens.gap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        OcArtworkTile(
            url = station.logo,
            title = station.name,
        )
        // Weight 1 gives the text column whatever width the tile leaves, so long names and meta
        // wrap or ellipsize instead of pushing the row wider.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = station.name,
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.onBackground,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // An empty meta is skipped entirely, so no blank line appears under the name.
            if (meta.isNotEmpty()) {
                Text(
                    text = meta,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Optional "suggest" link, shown only when a suggest handler is provided.
            suggest?.let { handler ->
                val suggestLabel = ocString(OcStr.radio_browser_suggest)
                // The link has its own click target with the row minimum height; its click only
                // passes the station to the handler and calls neither onSave nor the opener.
                Text(
                    text = suggestLabel,
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.primary,
                    modifier = Modifier
                        .heightIn(min = OcDimens.rowMinHeight)
                        .ocClickable(label = suggestLabel, role = Role.Button, onClick = { handler(station) }),
                )
            }
        }
    }
}

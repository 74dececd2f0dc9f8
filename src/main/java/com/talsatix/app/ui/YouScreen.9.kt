package com.talsatix.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import com.talsatix.app.theme.OcDimens
import com.talsatix.ui.icons.OcIcon
import com.talsatix.ui.icons.ocIcon
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

@Composable
private fun LibraryCard(counts: YouCounts, onLibrary: (() -> Unit)?) {
    YouCard {
        CardTitle(ocString(OcStr.you_library))
        val tiles = listOf(
            OcStr.library_stations to counts.stations,
            OcStr.library_podcasts to counts.podcasts,
            OcStr.library_books to counts.books,
        )
        // At large font scale the tiles can no longer share a row — stack them.
        val stacked = LocalDensity.current.fontScale >= 1.5f
        if (stacked) {
            tiles.forEach { (label, value) -> CountTile(ocString(label), value, onLibrary, stacked = true) }
        } else {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(OcDimens.smallGap),
                verticalAlignment = Alignment.Top,
            ) {
                // weight(1f) gives each of the three tiles an equal third of the width after gaps.
                tiles.forEach { (label, value) -> CountTile(ocString(label), value, onLibrary, Modifier.weight(1f)) }
            }
        }
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        val history = ocString(OcStr.library_history)
        // The row's description joins the label and count, e.g. "History: 12", so it is announced
        // as one item.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .tapOrNot("$history: ${counts.history}", onLibrary),
            horizontalArrangement = Arrangement.spacedBy(OcDimens.smallGap),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) takes the spare width, pushing the count and chevron to the end.
            Text(
                history,
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyLarge,
            )
            Text(
                counts.history.toString(),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyLarge,
            )
            // The chevron appears only when onLibrary is non-null; its null content description
            // leaves it out of the spoken text, since the row's own description already carries
            // the label and count.
            if (onLibrary != null) Icon(ocIcon(OcIcon.chevron), null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

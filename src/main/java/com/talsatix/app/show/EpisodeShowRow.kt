/*
 * Draws one tappable row for an episode record, showing its podcast artwork and title side by
 * side. Tapping the row calls the caller's open lambda, and label is handed to ocClickable
 * together with Role.Button.
 */
package com.talsatix.app.show

import androidx.compose.foundation.layout.Arrangement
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

import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocClickable
import com.talsatix.app.ui.OcArtworkTile
import com.talsatix.shared.show.EpisodeRecord

@Composable
internal fun EpisodeShowRow(
    record: EpisodeRecord,
    label: String,
    open: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    // ocClickable is chained before heightIn and padding, so it wraps the padded, minimum-height
    // area and not only the inner content.
    Row(
        modifier =
            Modifier.fillMaxWidth()
                .ocClickable(label, Role.Button, open)
                .heightIn(min = OcDimens.rowMinHeight)
                .padding(horizontal = OcDimens.screenPadding, vertical = OcDimens.rowPadding),
        horizontalArrangement = Arrangement.spacedBy(OcDimens.gap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        OcArtworkTile(url = record.podcast.image, title = record.podcast.title)
        // The title is capped at two lines with an ellipsis, so a long podcast title cannot make
        // the row taller than two lines of text.
        Text(
            record.podcast.title,
            style = MaterialTheme.typography.titleMedium,
            color = colors.primary,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

package com.talsatix.app.show

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocClickable
import com.talsatix.app.ui.Artwork
import com.talsatix.shared.show.EpisodeRecord

// Lays out the episode artwork beside the episode and podcast titles.
@Composable
private fun EpisodeHero(record: EpisodeRecord, openShow: () -> Unit) {
    val colors = MaterialTheme.colorScheme
    val e = record.episode

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = OcDimens.screenPadding),
        horizontalArrangement = Arrangement.spacedBy(OcDimens.gap),
        verticalAlignment = Alignment.Top,
    ) {
        // When the episode has no image of its own, the podcast's image is shown instead.
        Artwork(
            url = e.image ?: record.podcast.image,
            null,
            modifier = Modifier
                .size(OcDimens.heroArtwork)
                .clip(RoundedCornerShape(OcDimens.cardCorner)),
        )
        // Weight 1 gives the titles only the width left after the fixed-size artwork and gap, so
        // long titles wrap and ellipsize instead of pushing the row wider.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(OcDimens.smallGap / 2),
            horizontalAlignment = Alignment.Start,
        ) {
            // Capped at three lines so a long episode title cannot grow the hero without limit.
            Text(
                e.title,
                style = MaterialTheme.typography.titleLarge,
                color = colors.onBackground,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
            // Only the podcast title opens the show; its text is also passed to ocClickable with
            // the Button role.
            Text(
                record.podcast.title,
                style = MaterialTheme.typography.titleSmall,
                color = colors.primary,
                modifier = Modifier.ocClickable(record.podcast.title, role = Role.Button, onClick = openShow),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

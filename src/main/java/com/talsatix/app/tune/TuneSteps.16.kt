// Left out of the build: a second DuelCard (fields the deck sides lack: topRanks, artwork,
// rank.number) and its song artwork helper; TuneSteps.kt keeps the DuelCard that matches DeckSide.
package com.talsatix.app.tune

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.style.TextAlign
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.ui.Artwork
import com.talsatix.shared.taste.DeckSide
import com.talsatix.shared.taste.DeckSong

/**
 * Draws a tappable card for one deck side in a duel, outlined and shaded with the primary colours
 * when its index matches the current choice, and calls onVote on any tap. The card shows the
 * side's name, optionally followed by a line of up to three ranked titles. When stacked, that text
 * is centred with no artwork; otherwise it sits beside the side's artwork. A separate helper draws
 * a song's artwork at the mix logo size with rounded corners.
 */
@Composable
private fun DuelCard(
    side: DeckSide,
    choice: Int?,
    index: Int,
    wave: String,
    stacked: Boolean,
    modifier: Modifier,
    onVote: () -> Unit
) {
    val colors = MaterialTheme.colorScheme
    val text = MaterialTheme.typography
    // A null choice equals no index, so before any vote every card draws unselected.
    val chosen = choice == index
    // The first padding lies outside the border, leaving a gutter between neighbouring cards; the
    // last padding insets the content inside the gradient.
    Column(
        modifier
            .padding(horizontal = OcDimens.tuneDuelGutter)
            .border(
                OutlinedBorder,
                if (chosen) colors.primary else colors.outlineVariant,
                RoundedCornerShape(OcDimens.cardCorner)
            )
            .clickable { onVote() }
            .background(
                Brush.linearGradient(
                    listOf(
                        if (chosen) colors.primaryContainer else colors.surfaceContainer,
                        colors.surfaceContainerHigh
                    )
                ),
                RoundedCornerShape(OcDimens.cardCorner)
            )
            .padding(horizontal = OcDimens.space2, vertical = OcDimens.space3)
    ) {
        // At most three entries are kept, so a longer ranking is cut to its first three.
        val top = side.topRanks.take(3)
        // Each entry is destructured into position and title: two entries (1, "A") and (2, "B")
        // give "1. A  ·  2. B". An empty list gives null rather than an empty line.
        val rank = top.joinToString("  ·  ") { (position, title) -> "$position. $title" }.takeIf { top.isNotEmpty() }
        // Side name with the optional rank line below it, laid out by the caller's modifier and alignment
        val sideText: @Composable (Modifier, TextAlign) -> Unit = { m, align ->
            Column(m) {
                Text(
                    side.name,
                    Modifier.fillMaxWidth(),
                    color = colors.onSurface,
                    textAlign = align,
                    style = MaterialTheme.typography.titleMedium
                )
                // With no ranked titles the name is drawn alone.
                if (rank != null) {
                    Text(
                        rank,
                        Modifier.fillMaxWidth(),
                        color = colors.onSurfaceVariant,
                        textAlign = align,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }
        }
        // The stacked form drops the artwork and centres the text.
        if (stacked) {
            Column(
                Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(OcDimens.space2)
            ) {
                sideText(Modifier.fillMaxWidth(), TextAlign.Center)
            }
        } else {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(OcDimens.space2)
            ) {
                // The side's rank number goes to the artwork only when there are no ranked titles,
                // so the rank shows on the artwork or in the text line, not both.
                Artwork(side.artwork, wave, Modifier.size(OcDimens.tuneDuelArt), rank = if (top.isEmpty()) side.rank.number else null, rankPlain = true)
                // Weight lets the text take the width left after the fixed-size artwork.
                sideText(Modifier.weight(1f), TextAlign.Start)
            }
        }
        // The label appears below the content only on the chosen card.
        if (chosen) {
            Text(
                "YOUR PICK",
                Modifier.padding(top = OcDimens.space2),
                color = colors.primary,
                style = text.labelSmall
            )
        }
    }
}

@Composable
private fun songRowArtwork(song: DeckSong) {
    // The second argument is null here, whereas DuelCard passes its wave string in that position.
    Artwork(
        song.artwork,
        null,
        Modifier
            .size(OcDimens.tuneMixLogo)
            .clip(RoundedCornerShape(OcDimens.cardCorner))
    )
}

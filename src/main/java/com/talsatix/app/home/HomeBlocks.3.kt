package com.talsatix.app.home

import androidx.compose.foundation.background
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocClickable
import com.talsatix.app.theme.ocTestId
import com.talsatix.app.ui.OcArtworkTile
import com.talsatix.shared.catalog.ChartEntry
import com.talsatix.ui.icons.OcIcon
import com.talsatix.ui.icons.ocIcon
import com.talsatix.ui.strings.OcPlural
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocPlural
import com.talsatix.ui.strings.ocString

// One live chart entry: rank, artwork, title, artist, play count and popularity bar.
@Composable
private fun ChartCard(entry: ChartEntry, top: Int, actions: HomeActions, width: Dp) {
    val colors = MaterialTheme.colorScheme
    val row = entry.row
    // Rank 1 uses the tertiary color for both the rank number and the bar.
    val isFirst = row.rank == 1
    val playsLabel = ocPlural(OcPlural.live_chart_plays, row.plays, row.plays)
    // The same composed label goes to ocClickable or to the merged contentDescription, so both
    // branches announce rank, title, artist and plays.
    val cardLabel = ocString(
        OcStr.live_chart_card_label,
        row.rank.toString(),
        row.title,
        row.artist,
        playsLabel,
    )
    // One remembered source feeds both hoverable and ocClickable, so hover and press state share
    // it and survive recomposition.
    val source = remember { MutableInteractionSource() }
    val hovered by source.collectIsHoveredAsState()
    val pressed by source.collectIsPressedAsState()
    // The card is clickable only when the entry has a target and actions.canOpen accepts it.
    // Otherwise it falls back to the info-only branch below.
    val openTarget = entry.target?.takeIf { actions.canOpen(it) }
    val cardShape = RoundedCornerShape(OcDimens.cardCorner)
    // The clip comes before the background so the hover or press tint stays inside the rounded
    // corners.
    val surface = Modifier
        .width(width)
        .heightIn(min = OcDimens.chartCardHeight)
        .clip(cardShape)
        .background(if (hovered || pressed) colors.surfaceVariant else colors.surface)
    val cardTap = if (openTarget != null) {
        surface.hoverable(source).ocClickable(
            label = cardLabel,
            role = Role.Button,
            interactionSource = source,
            onClick = remember(actions, openTarget) { { actions.openScreen(openTarget) } },
        )
    } else {
        // Info-only fallback: still exposes the full composed label to assistive tech
        // even though nothing is clickable.
        surface.semantics(mergeDescendants = true) { contentDescription = cardLabel }
    }
    // The test tag is applied to the interactive or semantic modifier, so tests find the card in
    // either branch.
    Box(modifier = cardTap.ocTestId("home.chart.card"), contentAlignment = Alignment.TopStart) {
        Row(
            modifier = Modifier.padding(start = 10.dp, top = 10.dp, end = 12.dp, bottom = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A fixed rank width keeps the artwork and titles aligned across cards whatever the
            // rank's digit count.
            Text(
                text = row.rank.toString(),
                style = MaterialTheme.typography.titleMedium,
                color = if (isFirst) colors.tertiary else colors.onSurfaceVariant,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                modifier = Modifier.width(20.dp),
            )
            OcArtworkTile(
                artwork = row.artwork,
                contentDescription = row.title,
                tileSize = OcDimens.chartCardArt,
            )
            // The weight gives the text column the width left after rank and artwork, so title and
            // artist ellipsize instead of widening the card.
            Column(
                modifier = Modifier.weight(1f),
            ) {
                Text(
                    text = row.title,
                    style = MaterialTheme.typography.titleSmall,
                    color = colors.onBackground,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = row.artist,
                    style = MaterialTheme.typography.bodySmall,
                    color = colors.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // This icon is decorative; the plays label beside it carries the meaning.
                    Icon(
                        painter = OcIcon.play.ocIcon(),
                        contentDescription = null,
                        modifier = Modifier.size(12.dp),
                        tint = colors.primary,
                    )
                    Text(
                        text = playsLabel,
                        style = MaterialTheme.typography.bodySmall,
                        color = colors.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        // The plays label truncates in place but the sibling NEW badge
                        // keeps its natural width so it never gets pushed.
                        modifier = Modifier.weight(1f, fill = false),
                    )
                    if (row.isNew) {
                        Text(
                            text = ocString(OcStr.live_chart_new),
                            style = MaterialTheme.typography.bodySmall,
                            color = colors.primary,
                            maxLines = 1,
                        )
                    }
                }
            }
        }
        // Relative popularity bar, anchored to the card's bottom edge; its width is the
        // entry's share of the top play count.
        val fraction = if (top > 0) {
            (row.plays.toFloat() / top.toFloat()).coerceIn(0f, 1f)
        } else {
            // A top of zero or less leaves the bar empty rather than dividing by zero.
            0f
        }
        // This is drawn after the Row, so it overlays the bottom padding. For example, plays 450
        // with top 900 gives 0.5, a half-width bar. Plays above top clamp to full width.
        Box(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth(fraction)
                .height(OcDimens.chartCardBar)
                .background(if (isFirst) colors.tertiary else colors.primary)
                .ocTestId("home.chart.bar"),
        )
    }
}

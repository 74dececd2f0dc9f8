package com.talsatix.app.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocClickable
import com.talsatix.app.ui.Artwork
import com.talsatix.app.ui.ShelfRow
import com.talsatix.shared.catalog.HomeBlock
import com.talsatix.shared.catalog.OnAirBubble
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

@Composable
fun OnAirBlock(
    block: HomeBlock.OnAir,
    actions: HomeActions,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(OcDimens.gap),
    ) {
        SectionHeading(
            ocString(OcStr.live_onair_title),
            ocString(OcStr.live_onair_subtitle),
        )
        // The width handed to ShelfRow is the same width each Bubble sets on itself, so the row's
        // item width and the drawn bubble stay in step.
        ShelfRow(OcDimens.bubbleWidth, Modifier, false) {
            onAirBlockRow(block, actions, it)
        }
    }
}

@Composable
private fun Bubble(
    bubble: OnAirBubble,
    actions: HomeActions,
) {
    val accessibility = ocString(OcStr.home_bubble_label, bubble.title, bubble.artist)
    // Only clickable when the target screen can actually be opened.
    val target = bubble.target?.takeIf { actions.canOpen(it) }
    // Without a target, no click handler or button role is attached, so the bubble is inert rather
    // than tappable to no effect.
    val tapModifier =
        if (target != null) {
            Modifier.ocClickable(onClick = { actions.openScreen(target) }, label = accessibility, role = Role.Button)
        } else {
            Modifier
        }
    // The click area covers the whole fixed-width column, including the artwork and both text
    // lines.
    Column(
        modifier = Modifier.width(OcDimens.bubbleWidth).then(tapModifier),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        Artwork(
            bubble.artwork,
            null,
            Modifier.size(OcDimens.bubbleArtwork).clip(CircleShape),
        )
        // The title may take two lines and the artist one, which bounds each bubble's height.
        Text(
            text = bubble.title,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onBackground,
            textAlign = TextAlign.Center,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        Text(
            text = bubble.artist,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

private fun LazyListScope.onAirBlockRow(
    block: HomeBlock.OnAir,
    actions: HomeActions,
    itemWidth: Dp,
) {
    // One item per bubble. An empty list still shows the heading above an empty row.
    items(block.bubbles) { bubble -> Bubble(bubble, actions) }
}

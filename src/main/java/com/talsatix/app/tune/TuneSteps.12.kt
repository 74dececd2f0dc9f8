package com.talsatix.app.tune

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocClickable
import com.talsatix.shared.taste.DeckSide
import com.talsatix.ui.icons.OcIcon
import com.talsatix.ui.icons.ocIcon
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/** One duelling side: avatar + label + rank. Tapping an un-voted card is the vote — the entire input
 *  here (a plain button); once voted the pair is a receipt: the picked side gets the wave outline,
 *  the rest recede (alpha 0.5). */
@Composable private fun DuelCard(side: DeckSide, choice: Int?, index: Int, wave: String, stacked: Boolean, modifier: Modifier, onVote: () -> Unit) {
    val colors = MaterialTheme.colorScheme
    val voted = choice != null
    // A non-null choice matching neither index marks this card voted but not won, so it is dimmed.
    val won = choice == index
    val picked = ocString(OcStr.tune_picked)  // read here: composition context, not the a11y lambda.
    // A rank of zero or below shows no rank line.
    val rank = if (side.rank > 0) ocString(OcStr.tune_duel_rank, side.rank) else null
    val shape = RoundedCornerShape(OcDimens.cardCorner)
    // Clip comes first so the background, wave outline and ripple follow the rounded shape; alpha
    // goes last so the whole losing card fades, outline included.
    val clickable = modifier.clip(shape)
        .background(if (won) colors.surfaceContainerHigh else colors.surfaceVariant)
        .let { if (won) it.waveOutline(wave, shape) else it }
        .let { if (voted && !won) it.alpha(0.5f) else it }
    // Once voted the card is a receipt, not a control: merged into one node that already announces
    // the pick, so the TalkBack focus isn't re-announced per avatar/label/rank leaf.
    val decorate = if (voted)
        clickable.sizeIn(minHeight = OcDimens.minTouch)
            .semantics(mergeDescendants = true) {
                // Only the winner's announcement adds the picked suffix; the other card reads as
                // its bare name.
                contentDescription = side.name + if (won) ", " + picked else ""
                stateDescription = if (won) picked else ""
            }
    else clickable.ocClickable(side.name, Role.Button, onVote)
    val label: @Composable (Modifier, TextAlign) -> Unit = { m, align ->
        Column(m, horizontalAlignment = when (align) { TextAlign.Center -> Alignment.CenterHorizontally; TextAlign.End -> Alignment.End; else -> Alignment.Start }) {
            Text(side.name, style = MaterialTheme.typography.titleSmall, textAlign = align, maxLines = 2, overflow = TextOverflow.Ellipsis)
            if (rank != null) Text(rank, style = MaterialTheme.typography.labelSmall, color = colors.onSurfaceVariant, textAlign = align)
        }
    }
    // Stacked cards use the larger tune avatar; rows use the touch-target size.
    if (stacked) {
        Column(decorate.padding(OcDimens.gap), verticalArrangement = Arrangement.spacedBy(OcDimens.smallGap), horizontalAlignment = Alignment.CenterHorizontally) {
            TuneAvatar(side.key, side.name, side.image, OcDimens.tuneAvatar)
            label(Modifier, TextAlign.Center)
            // Null description: the check shows only when won, and the merged node already
            // announces the pick.
            if (won) Icon(ocIcon(OcIcon.check_filled), null, Modifier.size(OcDimens.icon), tint = colors.primary)
        }
    } else {
        Row(decorate.padding(horizontal = OcDimens.gap, vertical = OcDimens.smallGap), horizontalArrangement = Arrangement.spacedBy(OcDimens.gap), verticalAlignment = Alignment.CenterVertically) {
            TuneAvatar(side.key, side.name, side.image, OcDimens.minTouch)
            // Weight 1 lets the label take the leftover width, keeping the check icon at the row's
            // end.
            label(Modifier.weight(1f), TextAlign.Start)
            if (won) Icon(ocIcon(OcIcon.check_filled), null, Modifier.size(OcDimens.icon), tint = colors.primary)
        }
    }
}

package com.talsatix.app.tune

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.stateDescription
import com.talsatix.app.theme.OcDimens
import com.talsatix.shared.taste.DeckSide
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/**
 * Polite makes a screen reader announce changes after current speech instead of interrupting it.
 */
private fun SemanticsPropertyReceiver.mixStepLiveRegion() {
    liveRegion = LiveRegionMode.Polite
}

/**
 * Uses the same polite mode as the step region.
 */
private fun SemanticsPropertyReceiver.mixNoteLiveRegion() {
    liveRegion = LiveRegionMode.Polite
}

/**
 * "VS" badge between the duel cards. The badge is decorative, so it is fully
 * cleared from the semantics tree and the screen reader does not read it.
 */
@Composable
private fun DuelStepBadge(colors: ColorScheme) {
    // The string is only drawn as visible text; the cleared semantics on the Box keep it from
    // being announced.
    val badgeDescription = ocString(OcStr.tune_duel_vs)
    Box(
        modifier = Modifier
            .size(OcDimens.tuneVs)
            .clip(CircleShape)
            .background(colors.surfaceContainerHigh)
            .clearAndSetSemantics { },
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = badgeDescription,
            style = MaterialTheme.typography.labelLarge,
            color = colors.onSurfaceVariant,
        )
    }
}

/** Labels a duel card with its side; the winning card also gets its state description. */
private fun SemanticsPropertyReceiver.duelCardSemantics(
    side: DeckSide,
    won: Boolean,
    state: String,
) {
    // The announced label is the DeckSide constant's name exactly as declared.
    contentDescription = side.name
    // A losing card sets no state description, so only the winner's state is read out.
    if (won) stateDescription = state
}

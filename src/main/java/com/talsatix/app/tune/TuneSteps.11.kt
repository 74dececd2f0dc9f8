package com.talsatix.app.tune

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talsatix.app.theme.OcDimens
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

// ── Duel ────────────────────────────────────────────────────────────────────

// Shows the two decks of the current round with a progress row of dots and a
// versus marker; side by side when wide, stacked otherwise.
@Composable
fun DuelStep(ui: TuneUi, controller: TuneController, wide: Boolean) {
    val colors = MaterialTheme.colorScheme
    val pair = ui.pairs.getOrNull(ui.round)
    Title(ocString(OcStr.tune_duel_title))
    Body(ocString(OcStr.tune_duel_sub, ui.round + 1, ui.pairs.size))

    if (ui.pairs.isNotEmpty()) {
        // The dots are hidden from accessibility services; the subtitle already states the round
        // count.
        Row(
            modifier = Modifier.fillMaxWidth().clearAndSetSemantics { },
            horizontalArrangement = Arrangement.spacedBy(OcDimens.smallGap),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Dots up to and including the current round are filled, so round 1 of 3 fills two
            // dots.
            for (i in ui.pairs.indices) {
                Box(
                    Modifier.size(OcDimens.tuneDot).clip(CircleShape)
                        .background(if (i <= ui.round) colors.primary else colors.surfaceContainerHigh)
                )
            }
        }
    }

    // Title, subtitle and dots are still drawn when no pair exists for the round; only the cards
    // and marker are skipped.
    pair ?: return
    // Null when this round has no recorded vote, including when votes is shorter than round.
    val choice = ui.votes.getOrNull(ui.round)
    // Defined once so both layouts draw the same marker.
    val vs = @Composable {
        Text(
            "VS", fontWeight = FontWeight.Black, fontSize = 18.sp, color = colors.secondary,
            modifier = Modifier
                .border(
                    1.dp,
                    colors.secondary,
                    androidx.compose.foundation.shape.GenericShape { size, _ ->
                        lineTo(size.width, 0f); lineTo(size.width, size.height); lineTo(0f, size.height); close()
                    },
                )
                .padding(horizontal = 14.dp, vertical = 10.dp)
                .clearAndSetSemantics { },
        )
    }
    if (wide) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(OcDimens.gap),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Equal weights give both cards the same width around the marker. The side index given
            // to each card matches the one passed to vote.
            DuelCard(pair.a, choice, 0, ui.wave, true, Modifier.weight(1f)) { controller.vote(0) }
            vs()
            DuelCard(pair.b, choice, 1, ui.wave, true, Modifier.weight(1f)) { controller.vote(1) }
        }
    } else {
        DuelCard(pair.a, choice, 0, ui.wave, false, Modifier.fillMaxWidth()) { controller.vote(0) }
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { vs() }
        DuelCard(pair.b, choice, 1, ui.wave, false, Modifier.fillMaxWidth()) { controller.vote(1) }
    }
}

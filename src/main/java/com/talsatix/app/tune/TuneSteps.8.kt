package com.talsatix.app.tune

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.talsatix.app.home.waveLabel
import com.talsatix.app.theme.OcDimens
import com.talsatix.ui.strings.OcPlural
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocPlural
import com.talsatix.ui.strings.ocString

@Composable
fun MixStep(ui: TuneUi) {
    val colors = MaterialTheme.colorScheme
    // Header: wave logo and title.
    Row(verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(OcDimens.gap)) {
        WaveGlyph(ui.wave, OcDimens.tuneMixLogo)
        Text(ocString(OcStr.tune_mix_title, waveLabel(ui.wave)), color = colors.onBackground,
            style = MaterialTheme.typography.headlineSmall, modifier = Modifier.weight(1f))
    }
    // "Tuned with" micro-rail.
    if (ui.picks.isNotEmpty() || ui.topics.isNotEmpty()) {
        Row(verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(OcDimens.gap)) {
            Text(ocString(OcStr.tune_mix_tuned_with), color = colors.onBackground,
                style = MaterialTheme.typography.titleMedium)
            if (ui.picks.isNotEmpty()) {
                // Picks absent from the deck, or a null deck, are dropped; at most five avatars
                // are drawn.
                val chosen = ui.picks.mapNotNull { k -> ui.deck?.artists?.firstOrNull { it.key == k } }.take(5)
                val step = OcDimens.tunePeekAvatar - 12.dp
                // Row width spans all overlapping avatars: one full avatar plus one step per
                // extra. For example, a 40dp avatar gives a 28dp step, so five avatars need 28 × 4
                // + 40 = 152dp. With no matches, the coerce keeps the width at one avatar.
                val width = step * (chosen.size - 1).coerceAtLeast(0) + OcDimens.tunePeekAvatar
                // Avatars are decorative; the count text below carries the label.
                Box(Modifier.width(width)
                    .clearAndSetSemantics {}) {
                    // Later avatars draw over earlier ones; the background-coloured ring keeps the
                    // overlapping circles apart.
                    chosen.forEachIndexed { i, a ->
                        TuneAvatar(a.key, a.name, a.image, OcDimens.tunePeekAvatar,
                            Modifier.offset(x = step * i)
                                .border(OcDimens.tuneRing, colors.background, CircleShape))
                    }
                }
                // Counts every pick, not just the avatars shown, so the number can exceed five or
                // include picks missing from the deck.
                Text(ocPlural(OcPlural.tune_rail_artists, ui.picks.size, ui.picks.size),
                    color = colors.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium)
            } else {
                // Topics appear only when there are no picks.
                Text(ui.topics.map { topicLabel(it) }.joinToString(", "),
                    style = MaterialTheme.typography.bodyMedium, color = colors.onSurfaceVariant,
                    modifier = Modifier.weight(1f))
            }
        }
    }
    Body(ocString(OcStr.tune_mix_sub))
    when (ui.mix) {
        // IDLE shows the loading text as well.
        MixStatus.IDLE, MixStatus.LOADING -> Body(ocString(OcStr.tune_mix_loading),
            Modifier.semantics { liveRegion = LiveRegionMode.Polite })
        MixStatus.EMPTY -> Body(ocString(OcStr.tune_mix_empty))
        MixStatus.READY -> ui.preview.forEach { PreviewRow(it) }
    }
}

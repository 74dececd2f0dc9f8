package com.talsatix.app.surf

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.talsatix.app.home.waveLabel
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocScrim
import com.talsatix.app.theme.ocTestId

/** Pill on a scrim showing the wave's dot and its label. */
@Composable
private fun WaveChip(wave: String, modifier: Modifier) {
    // Computed once so the visible text and the spoken description always match.
    val label = waveLabel(wave)
    // Order matters here: clip comes before background so the scrim is drawn inside the pill
    // shape, and padding comes after background so the scrim also covers the padded area.
    Row(
        modifier = modifier
            .clip(CircleShape)
            .background(ocScrim())
            .ocTestId("surf.wavechip")
            .padding(horizontal = OcDimens.screenPadding, vertical = OcDimens.gap)
            // Merge the chip into a single accessibility node described by its label.
            .semantics(mergeDescendants = true) {
                contentDescription = label
            },
        horizontalArrangement = Arrangement.spacedBy(OcDimens.gap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        WaveDot(wave)
        Text(
            text = label,
            style = MaterialTheme.typography.titleMedium,
            color = MaterialTheme.colorScheme.onBackground,
        )
    }
}

package com.talsatix.app.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.talsatix.app.theme.OcDimens
import com.talsatix.shared.station.TrackRow
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/** The small live pill — filled primary when playing. */
@Composable
fun LivePill(playing: Boolean, modifier: Modifier = Modifier) {
    val scheme = MaterialTheme.colorScheme
    // The dot and the label share this colour, so both switch together and always pair with the
    // fill behind them.
    val on = if (playing) scheme.onPrimary else scheme.onSurfaceVariant
    // Clip comes before background so the fill takes the pill shape, and padding comes after it so
    // the gap sits inside the fill.
    Row(
        modifier = modifier
            .clip(CircleShape)
            .background(if (playing) scheme.primary else scheme.surfaceVariant)
            .padding(horizontal = OcDimens.smallGap, vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(OcDimens.smallGap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The dot has no content of its own, so its size alone sets how large it draws.
        Box(
            modifier = Modifier
                .size(OcDimens.nowLiveDot)
                .clip(CircleShape)
                .background(on),
        )
        // Held to one line so a long translated label cannot grow the pill's height.
        Text(
            ocString(OcStr.np_live),
            color = on,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

/** "Artist - Title", or just the title when there is no artist. */
fun songLine(track: TrackRow): String =
    if (!track.artist.isNullOrBlank()) "${track.artist} - ${track.title}" else track.title

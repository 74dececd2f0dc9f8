package com.talsatix.app.tune

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocClickable
import com.talsatix.app.ui.Artwork
import com.talsatix.shared.catalog.stationLogoFallback
import com.talsatix.shared.catalog.stationPlayable
import com.talsatix.shared.taste.PreviewCard
import com.talsatix.ui.icons.OcIcon
import com.talsatix.ui.icons.ocIcon
import com.talsatix.ui.playback.LocalPlayback
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

@Composable
private fun PreviewRow(card: PreviewCard) {
    // May be null. A tap then does nothing rather than failing.
    val playback = LocalPlayback.current
    // Keyed on card, so the playable is rebuilt only when the card changes. A null result means
    // the station cannot be played, and the row then gets neither a click target nor a play icon.
    val item = remember(card) { stationPlayable(card.station, emptyMap()) }
    val cs = MaterialTheme.colorScheme
    val reason = reasonText(card.reason)
    // Accessibility label of the whole row's click target.
    val play = ocString(OcStr.tune_mix_play, card.station.name)
    val base =
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(OcDimens.cardCorner))
            .background(cs.surfaceVariant)
    // Without a playable item the row stays plain, so no clickable element with a play label is
    // exposed.
    val rowModifier =
        if (item != null) {
            base
                // Tapping the row starts playback of this station alone.
                .ocClickable(play, Role.Button) { playback?.play(listOf(item), 0) }
        } else {
            base
        }
    Row(
        modifier = rowModifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(OcDimens.gap),
    ) {
        Artwork(
            card.station.logo,
            null,
            Modifier.size(OcDimens.tuneMixLogo).clip(RoundedCornerShape(OcDimens.cardCorner)),
            true,
            fallbackUrl = card.station.logo.stationLogoFallback(),
        )
        // weight(1f) gives the text whatever width the logo and icon leave, so long names
        // ellipsize instead of pushing the icon out.
        Column(modifier = Modifier.weight(1f).padding(vertical = OcDimens.smallGap)) {
            Text(
                text = card.station.name,
                style = MaterialTheme.typography.titleMedium,
                color = cs.onSurface,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The second line is dropped entirely when reasonText gives null.
            if (reason != null) Text(reason, style = MaterialTheme.typography.bodyMedium, color = cs.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        if (item != null) {
            // Play hint, shown only when the station can be played.
            Icon(
                ocIcon(OcIcon.play),
                contentDescription = null,
                modifier = Modifier.padding(end = OcDimens.gap).size(OcDimens.icon),
                tint = cs.onSurface,
            )
        }
    }
}

package com.talsatix.app.tune

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocClickable
import com.talsatix.app.theme.ocTestId
import com.talsatix.shared.taste.DeckArtist
import com.talsatix.ui.icons.OcIcon
import com.talsatix.ui.icons.ocIcon
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/**
 * One tappable artist cell. The picked state gains a wave-gradient ring and a
 * check badge, and the name switches to the on-background colour.
 */
@Composable
private fun ArtistCell(
    artist: DeckArtist,
    picked: Boolean,
    wave: String,
    modifier: Modifier,
    onToggle: () -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    // Resolved here so the semantics block below only reads a plain string.
    val state = ocString(if (picked) OcStr.tune_picked else OcStr.tune_not_picked)
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(OcDimens.cardCorner))
            .ocClickable(artist.name, Role.Checkbox, onToggle)
            .ocTestId("tune.artist.${artist.key}")
            .semantics(mergeDescendants = false) {
                // Replaces the default checked/unchecked announcement with the app's
                // picked/not-picked strings.
                stateDescription = state
                // Keeps the On/Off toggle state exposed for the Checkbox role.
                toggleableState = ToggleableState(picked)
            }
            .padding(horizontal = 0.dp, vertical = OcDimens.smallGap / 2),
        verticalArrangement = Arrangement.spacedBy(OcDimens.smallGap / 2),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box {
            // Selected: a gradient ring read from the wave family.
            val ring = if (picked)
                Modifier.border(OcDimens.tuneRing, waveBrush(wave), CircleShape)
            else Modifier
            // The padding is applied in both states, so the avatar is always inset by the ring
            // width and does not shift or resize when toggled.
            TuneAvatar(
                artist.key,
                artist.name,
                artist.image,
                OcDimens.tuneAvatar,
                ring.padding(OcDimens.tuneRing),
            )
            if (picked) {
                // Decorative badge with no content description, since the picked state is already
                // announced through the cell's semantics. The background fill keeps the check
                // readable over the avatar image.
                Icon(
                    painter = ocIcon(OcIcon.check_filled),
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .size(OcDimens.tuneCapsuleIcon)
                        .clip(CircleShape)
                        .background(scheme.background),
                    tint = scheme.primary,
                )
            }
        }
        // Long names stop at two ellipsised lines, which caps the cell's height.
        Text(
            artist.name,
            style = MaterialTheme.typography.bodySmall,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            textAlign = TextAlign.Center,
            color = if (picked) scheme.onBackground else scheme.onSurfaceVariant,
        )
    }
}

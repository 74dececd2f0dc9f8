package com.talsatix.app.surf

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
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
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocClickable
import com.talsatix.app.theme.ocScrim
import com.talsatix.app.tune.waveBrush
import com.talsatix.ui.icons.OcIcon
import com.talsatix.ui.icons.ocIcon
import com.talsatix.ui.strings.OcPlural
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocPlural
import com.talsatix.ui.strings.ocString

/**
 * Wave-tinted "keep listening" card, with a spoken countdown to the next scan
 * ("next scan in Ns") when a scan is pending.
 */
@Composable
private fun KeepListeningCard(
    wave: String,
    scan: SurfAdvanceUi?,
    nowMs: () -> Long,
    onKeep: () -> Unit,
) {
    val keepLabel = ocString(OcStr.surf_keep_listening)
    // A null scan or a negative remainingMs means no countdown is spoken. The time is read from
    // nowMs() only when this card recomposes.
    val spokenCountdown: String? = scan?.takeIf { it.remainingMs >= 0L }?.let { s ->
        val left = scanLeftMs(s, nowMs()).coerceAtLeast(0L)
        val seconds = scanSpokenSeconds(left)
        // seconds is passed twice, once to pick the plural form and once as the number shown in
        // the text.
        ocPlural(OcPlural.surf_next_in, seconds, seconds)
    }

    // Only the two top corners are rounded because the two unnamed corners default to zero, so the
    // bottom edge stays square.
    val clipShape = RoundedCornerShape(OcDimens.nowArtCorner, OcDimens.nowArtCorner)
    // clip comes before background so the gradient follows the shape. padding comes last so the
    // background and touch target span the full width.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = OcDimens.minTouch + OcDimens.smallGap)
            .clip(clipShape)
            .background(waveBrush(wave), alpha = 0.85f)
            .ocClickable(keepLabel, Role.Button, onKeep)
            .semantics(
                mergeDescendants = false,
                properties = remember<SemanticsPropertyReceiver.() -> Unit>(spokenCountdown) {
                    { if (spokenCountdown != null) stateDescription = spokenCountdown }
                },
            )
            .padding(horizontal = OcDimens.screenPadding),
        contentAlignment = Alignment.Center,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(OcDimens.smallGap),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon has no description because the click label already names the action.
            Icon(
                painter = ocIcon(OcIcon.headphones),
                contentDescription = null,
                modifier = Modifier.size(OcDimens.railIcon),
                tint = MaterialTheme.colorScheme.onBackground,
            )
            // The label is limited to one line so a long translation cannot grow the card.
            Text(
                text = keepLabel,
                style = MaterialTheme.typography.titleMedium.copy(
                    fontWeight = FontWeight.Bold,
                    // Scrim shadow keeps the label legible over the wave gradient.
                    shadow = Shadow(
                        color = ocScrim(),
                        offset = Offset(0f, 1f),
                        blurRadius = 6f,
                    ),
                ),
                color = MaterialTheme.colorScheme.onBackground,
                maxLines = 1,
            )
        }
    }
}

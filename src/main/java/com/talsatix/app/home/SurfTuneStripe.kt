package com.talsatix.app.home

import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocClickable
import com.talsatix.app.theme.ocScrim
import com.talsatix.app.theme.ocTestId
import com.talsatix.app.tune.waveBrush
import com.talsatix.ui.icons.OcIcon
import com.talsatix.ui.icons.ocIcon
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/**
 * The "tune" stripe. Fills the strip with the wave's brush when [wave] is given.
 *
 * Two modes: [onTune] non-null makes the stripe a clickable button with a centred tune capsule
 * (icon and label) that darkens and shrinks while pressed; [onTune] null leaves only the plain
 * stripe, hidden from accessibility.
 *
 * Test tag: `home.surfcard.tune` (actionable).
 */
@Composable
public fun SurfTuneStripe(
    onTune: (() -> Unit)?,
    modifier: Modifier = Modifier,
    wave: String? = null,
) {
    // Height and optional wave brush are shared by both modes, so the display-only stripe matches
    // the clickable one in size and fill.
    val stripeModifier =
        modifier
            .fillMaxWidth()
            .height(OcDimens.tuneStripe)
            .let { if (wave != null) it.background(waveBrush(wave)) else it }

    if (onTune == null) {
        // Display-only: just the stripe background, with no semantics and nothing clickable.
        Box(stripeModifier.clearAndSetSemantics {})
    } else {
        // The same string is the visible text and the click's content description.
        val label = ocString(OcStr.tune_title)
        // Remembered so the same source survives recomposition. ocClickable emits presses into it
        // and the pressed state below reads them.
        val interaction = remember { MutableInteractionSource() }
        val pressed by interaction.collectIsPressedAsState()
        // The scrim only tints while pressed and stays transparent otherwise. It is drawn after
        // the wave brush in the modifier chain, so it darkens the brush, e.g. ocScrim() at 40%
        // alpha over it.
        val scrimTint = if (pressed) ocScrim().copy(alpha = PRESSED_SCRIM) else Color.Transparent
        Box(
            stripeModifier
                .background(scrimTint)
                .ocClickable(
                    label = label,
                    role = Role.Button,
                    interaction = interaction,
                    onClick = onTune,
                ).ocTestId("home.surfcard.tune"),
            contentAlignment = Alignment.Center,
        ) {
            // Shadowed label style so the text stays readable over the stripe.
            val shadow = Shadow(ocScrim(), Offset(0f, 1f), blurRadius = 6f)
            // The capsule shrinks while pressed; the scale runs through graphicsLayer so the
            // layout is untouched.
            Row(
                modifier =
                    Modifier.graphicsLayer {
                        // At 0.96 a capsule 100 units wide draws about 96 wide around its centre.
                        // The Row keeps its measured size, so nothing around it shifts.
                        val scale = if (pressed) PRESSED_SCALE else 1f
                        scaleX = scale
                        scaleY = scale
                    },
                horizontalArrangement = Arrangement.spacedBy(OcDimens.smallGap),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon has no description of its own because the clickable already announces
                // the label. A description here would make it be read twice.
                Icon(
                    painter = ocIcon(OcIcon.sliders),
                    contentDescription = null,
                    modifier = Modifier.size(OcDimens.tuneCapsuleIcon),
                    tint = MaterialTheme.colorScheme.onBackground,
                )
                Text(
                    text = label,
                    color = MaterialTheme.colorScheme.onBackground,
                    style = MaterialTheme.typography.titleMedium.copy(shadow = shadow),
                )
            }
        }
    }
}

/** Press feedback for the tune stripe. */
private const val PRESSED_SCALE = 0.96f // capsule scale while pressed
private const val PRESSED_SCRIM = 0.4f // ocScrim() alpha while pressed

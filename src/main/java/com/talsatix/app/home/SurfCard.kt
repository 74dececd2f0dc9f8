/*
 * Draws a home-screen tile whose background is a linear gradient chosen by the wave id in HomeUi,
 * with a tune stripe stacked above a clickable body. The body lays a scrim row over its bottom
 * edge holding optional artwork, a title, a hint line and a play icon. One localized label serves
 * as both the body's click description and its visible title.
 */
package com.talsatix.app.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocClickable
import com.talsatix.app.theme.ocScrim
import com.talsatix.app.theme.ocTestId
import com.talsatix.app.ui.Artwork
import com.talsatix.shared.catalog.stationLogoFallback
import com.talsatix.shared.theme.WaveColors
import com.talsatix.ui.icons.OcIcon
import com.talsatix.ui.icons.ocIcon
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/**
 * Wave-gradient tile for the current wave. Tapping the body calls [onEnter]; the tune stripe
 * across the top is handed [onTune].
 */
@Composable
fun SurfCard(
    ui: HomeUi,
    onEnter: () -> Unit,
    onTune: (() -> Unit)?,
    modifier: Modifier = Modifier,
) {
    // Unknown waves fall back to the "pulse" colours.
    val (from, to) = WaveColors.byId[ui.wave] ?: WaveColors.byId.getValue("pulse")
    val name = waveLabel(ui.wave)
    // Built once and used twice, as the click description and as the title text, so what screen
    // readers announce matches what is shown.
    val cd = ocString(OcStr.home_surf_card, name)
    // Padding comes before clip and background, so the rounded gradient sits inside the horizontal
    // screen padding instead of reaching the screen edges.
    Column(
        modifier =
            modifier
                .fillMaxWidth()
                .padding(horizontal = OcDimens.screenPadding)
                .clip(RoundedCornerShape(OcDimens.cardCorner))
                .background(Brush.linearGradient(listOf(Color(from), Color(to)))),
    ) {
        // The stripe is the Column's first child, so it sits above the body; onTune is passed
        // through unchanged, including when it is null.
        SurfTuneStripe(onTune)
        // The minimum height subtracts the stripe height so stripe plus body together reach at
        // least surfCardMinHeight; the click modifier covers only this Box, not the stripe.
        Box(
            Modifier
                .fillMaxWidth()
                .heightIn(min = OcDimens.surfCardMinHeight - OcDimens.tuneStripe)
                .ocClickable(cd, Role.Button, onEnter)
                .ocTestId("home.surfcard"),
        ) {
            // Aligned to the bottom-start with a scrim behind it, so the text row overlays the
            // gradient along the body's lower edge.
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .align(Alignment.BottomStart)
                        .background(ocScrim())
                        .padding(OcDimens.gap),
                horizontalArrangement = Arrangement.spacedBy(OcDimens.gap),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Artwork appears only when surfArt is non-null; when surfLogo is true it is
                // fitted and given a fallback URL derived from art, otherwise no fallback is
                // passed.
                ui.surfArt?.let { art ->
                    Artwork(
                        art,
                        null,
                        modifier =
                            Modifier
                                .size(OcDimens.heroArtwork)
                                .clip(RoundedCornerShape(OcDimens.cardCorner)),
                        fit = ui.surfLogo,
                        fallbackUrl = if (ui.surfLogo) stationLogoFallback(art) else null,
                    )
                }
                // Weight 1 gives the two texts all leftover width, pushing the play icon to the
                // row's end.
                Column(Modifier.weight(1f)) {
                    Text(
                        cd,
                        color = MaterialTheme.colorScheme.onBackground,
                        style = MaterialTheme.typography.titleLarge,
                    )
                    Text(
                        ocString(OcStr.home_surf_hint),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                // No content description here, since the Box's click description already names the
                // action.
                Icon(
                    ocIcon(OcIcon.play),
                    contentDescription = null,
                    modifier = Modifier.size(OcDimens.icon),
                    tint = MaterialTheme.colorScheme.onBackground,
                )
            }
        }
    }
}

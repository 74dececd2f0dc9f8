package com.talsatix.app.surf

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import com.talsatix.app.home.waveLabel
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocClickable
import com.talsatix.app.theme.ocScrim
import com.talsatix.app.theme.ocTestId
import com.talsatix.ui.icons.OcIcon
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/**
 * Tapping the pill calls onWave and the close button calls onClose; modifier is applied first, so
 * the inset and padding below always follow it.
 */
@Composable
private fun TopRow(wave: String, onWave: () -> Unit, onClose: () -> Unit, modifier: Modifier) {
    // Insets come before the padding, so the gap is measured from the system bars, and
    // SpaceBetween pins the pill to the start and close to the end.
    Row(
        modifier.fillMaxWidth().systemBarsPadding().padding(horizontal = OcDimens.screenPadding, vertical = OcDimens.smallGap),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // An empty wave shows only the "Switch wave: " prefix.
        val pill = ocString(OcStr.surf_switch_wave) + ": " + (if (wave.isEmpty()) "" else waveLabel(wave))
        // Clip comes before background so the scrim is round, and padding comes last so the tap
        // area includes it.
        Box(
            Modifier
                .clip(CircleShape)
                .background(ocScrim())
                .ocClickable(pill, Role.Button, onWave)
                .ocTestId("surf.wavepill")
                .semantics { role = Role.Button }
                .padding(horizontal = OcDimens.gap),
            contentAlignment = Alignment.Center,
        ) {
            // Long wave labels are cut at two lines.
            Text(pill, color = MaterialTheme.colorScheme.onBackground, maxLines = 2, style = MaterialTheme.typography.labelLarge)
        }
        RailButton(OcIcon.close, ocString(OcStr.surf_leave), onClose, Modifier.ocTestId("surf.close"))
    }
}

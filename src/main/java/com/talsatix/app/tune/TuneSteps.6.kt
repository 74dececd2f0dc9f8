package com.talsatix.app.tune

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocClickable
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

// A selectable row with a label, an optional detail and a state text.
@Composable
private fun ToggleRow(
    label: String,
    picked: Boolean,
    wave: String,
    onToggle: () -> Unit,
    leading: @Composable () -> Unit,
    detail: String?,
    spoken: String = label,
) {
    val colors = MaterialTheme.colorScheme
    // One string feeds both the spoken state and the visible text, so the two always match.
    val state = ocString(if (picked) OcStr.tune_picked else OcStr.tune_not_picked)
    val shape = RoundedCornerShape(OcDimens.cardCorner)
    // Clipping before the background makes the fill follow the rounded corners.
    val base = Modifier.fillMaxWidth().clip(shape).background(
        if (picked) colors.surfaceContainerHigh else colors.surfaceVariant,
    )
    val surface = if (picked) base.waveOutline(wave, shape) else base
    Row(
        modifier = surface
            .ocClickable(spoken, Role.Checkbox, onClick = onToggle)
            .semantics {
                // The state is announced whether or not the row is picked, even though the visible
                // state text below appears only when picked.
                stateDescription = state
                selected = picked
            }
            .padding(horizontal = OcDimens.gap, vertical = 0.dp),
        horizontalArrangement = Arrangement.spacedBy(OcDimens.gap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        leading()
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 0.dp, vertical = OcDimens.smallGap),
        ) {
            Text(label, style = MaterialTheme.typography.titleMedium, color = colors.onSurface)
            // A null detail leaves the label as the only line.
            detail?.let {
                Text(it, style = MaterialTheme.typography.bodyMedium, color = colors.onSurfaceVariant)
            }
        }
        if (picked) {
            Text(state, style = MaterialTheme.typography.labelLarge, color = colors.onSurface)
        }
    }
}

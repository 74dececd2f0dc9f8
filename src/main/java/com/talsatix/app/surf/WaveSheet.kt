/*
 * Shows a bottom sheet that lists every id from waveIds() as a radio-style row and reports the
 * tapped id through onPick. The row whose id equals current gets primary-coloured text, a check
 * icon and the selected accessibility state. When onTune is given, a footer row below the list
 * calls it instead. Each row starts with WaveDot, which draws a circle filled with that wave's
 * two-colour gradient from WaveColors.byId.
 */
package com.talsatix.app.surf

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import com.talsatix.app.home.waveLabel
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocClickable
import com.talsatix.app.ui.OcBottomSheet
import com.talsatix.shared.catalog.waveIds
import com.talsatix.shared.theme.WaveColors
import com.talsatix.ui.icons.OcIcon
import com.talsatix.ui.icons.ocIcon
import com.talsatix.ui.log.UiLog
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/** Bottom sheet for picking a wave, with an optional footer that opens the tune editor
 *  ([onTune] = null hides the tune footer). */
@Composable
fun WaveSheet(
    current: String,
    onDismiss: () -> Unit,
    onTune: (() -> Unit)?,
    onPick: (String) -> Unit,
) {
    OcBottomSheet(onDismissRequest = onDismiss, title = ocString(OcStr.surf_switch_wave)) {
        // LaunchedEffect keyed on Unit runs once when the sheet content enters composition, not on
        // each recomposition, so the log line fires once per opening.
        LaunchedEffect(Unit) { UiLog.i("OcSurf", "wave picker open") }
        // The column scrolls, so every wave row and the tune footer stay reachable when the list
        // is taller than the sheet.
        Column(Modifier.verticalScroll(rememberScrollState()).padding(bottom = OcDimens.screenPadding)) {
            // Rows appear in the order waveIds() returns them.
            waveIds().forEach { id ->
                val label = waveLabel(id)
                // Selection is plain string equality, so if current matches no id, no row is
                // marked and no check icon is drawn.
                val selected = id == current
                // A tap only calls onPick and this composable never calls onDismiss afterwards, so
                // closing the sheet after a pick is up to the caller.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .ocClickable(label, Role.RadioButton) { onPick(id) }
                        .semantics { this.selected = selected }
                        .padding(horizontal = OcDimens.screenPadding),
                    horizontalArrangement = Arrangement.spacedBy(OcDimens.gap),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    WaveDot(id) // a tiny swatch of the wave's own gradient
                    Text(
                        label, Modifier.weight(1f),
                        color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    // The icon has a null content description because the row's selected semantics
                    // already expose the state to accessibility services.
                    if (selected) Icon(
                        ocIcon(OcIcon.check_filled), null,
                        Modifier.size(OcDimens.icon), tint = MaterialTheme.colorScheme.primary,
                    )
                }
            }
            if (onTune != null) {
                // The same string serves as the click label and the visible text, so both always
                // match.
                val tuneLabel = ocString(OcStr.tune_title)
                Box(
                    Modifier
                        .fillMaxWidth()
                        .ocClickable(tuneLabel, Role.Button, onTune)
                        .padding(horizontal = OcDimens.screenPadding),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    Text(
                        tuneLabel, color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.titleMedium,
                    )
                }
            }
        }
    }
}

/**
 * Looks up the wave's two colours, failing with NoSuchElementException through getValue when the
 * id has no entry, so every id shown by WaveSheet needs a WaveColors.byId entry. linearGradient
 * with default offsets runs from the top-left to the bottom-right of the icon-sized box, which is
 * then clipped to a circle.
 */
@Composable
fun WaveDot(id: String) {
    val (from, to) = WaveColors.byId.getValue(id)
    Box(
        Modifier
            .size(OcDimens.icon)
            .clip(CircleShape)
            .background(Brush.linearGradient(listOf(Color(from), Color(to)))),
    )
}

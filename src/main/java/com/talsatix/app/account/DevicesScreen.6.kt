package com.talsatix.app.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocTestId
import com.talsatix.shared.account.DeviceRow
import com.talsatix.shared.account.DevicesModel
import com.talsatix.shared.account.deviceKind

@Composable
private fun ReadyOtherRows(
    model: DevicesModel,
    enabled: Boolean,
    onSignOut: (DeviceRow) -> Unit,
) {
    model.others.forEachIndexed { index, row ->
        if (index > 0) HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        // Keyed on both callback and row, so the lambda handed to OtherRow keeps its identity
        // across recompositions until either changes.
        val signOut = remember(onSignOut, row) { { onSignOut(row) } }
        OtherRow(row = row, enabled = enabled, onSignOut = signOut)
    }
}

@Composable
private fun CurrentCardContent(
    name: String,
    thisDevice: String,
    signedIn: String?,
    row: DeviceRow,
    colors: ColorScheme,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(OcDimens.screenPadding)
            // One merged description for accessibility services instead of three separate texts.
            .semantics(mergeDescendants = true) {
                // Null signedIn is dropped rather than joined, so no stray separator appears;
                // "Pixel 8" and "This device" give "Pixel 8. This device". The name is read first,
                // unlike the visual order.
                contentDescription = listOfNotNull(name, thisDevice, signedIn).joinToString(". ")
            }
            .ocTestId("devices.current"),
        horizontalArrangement = Arrangement.spacedBy(OcDimens.gap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Tile(kind = deviceKind(row.platform), size = OcDimens.deviceCurrentTile, accent = true)
        // Weight gives the text the width left after the tile, so a long name wraps and ellipsizes
        // at two lines.
        Column(Modifier.weight(1f)) {
            Text(
                text = thisDevice,
                style = MaterialTheme.typography.labelMedium,
                color = colors.primary,
            )
            Text(
                text = name,
                style = MaterialTheme.typography.titleMedium,
                color = colors.onBackground,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            if (signedIn != null) {
                Text(
                    text = signedIn,
                    style = MaterialTheme.typography.bodyMedium,
                    color = colors.onSurfaceVariant,
                )
            }
        }
    }
}

package com.talsatix.app.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocClickable
import com.talsatix.app.theme.ocTestId
import com.talsatix.shared.account.DeviceRow
import com.talsatix.shared.account.deviceKind
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/** One signed-in device row with its name, last-used text and sign-out control. */
@Composable
private fun OtherRow(row: DeviceRow, enabled: Boolean, onSignOut: () -> Unit) {
    val colors = MaterialTheme.colorScheme
    // A blank name falls back to the placeholder, so the visible text, the merged description and
    // the sign-out label all use that placeholder.
    val name = row.name.ifBlank { ocString(OcStr.devices_unnamed) }
    // Can be null. Then the second line is left out, and the merged description is just the name.
    val used = lastUsedText(row.lastUsedAtMs)
    val signOut = ocString(OcStr.devices_sign_out)
    // The device name goes into the sign-out label, so a screen reader can tell apart the buttons
    // of rows that sit next to each other.
    val spoken = ocString(OcStr.devices_sign_out_name, name)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = OcDimens.deviceTile + OcDimens.gap)
            .padding(
                start = OcDimens.screenPadding,
                end = OcDimens.smallGap,
                top = OcDimens.smallGap,
                bottom = OcDimens.smallGap,
            )
            .ocTestId("devices.row"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(OcDimens.gap),
    ) {
        Tile(deviceKind(row.platform), OcDimens.deviceTile, accent = false)
        // One merged accessibility node over the name and last-used text.
        val nameCol = Modifier
            .weight(1f)
            .semantics(mergeDescendants = true) {
                // This replaces the children's own text in the merged node. A name "Tablet" with
                // used text "U" is read as "Tablet, U".
                contentDescription = if (used != null) "$name, $used" else name
            }
        Column(
            modifier = nameCol,
        ) {
            // Long names wrap to two lines at most and then end in an ellipsis.
            Text(
                name,
                style = MaterialTheme.typography.bodyLarge,
                color = colors.onBackground,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            if (used != null) Text(
                used,
                style = MaterialTheme.typography.bodyMedium,
                color = colors.onSurfaceVariant,
            )
        }
        if (enabled) {
            Box(
                modifier = Modifier
                    .ocTestId("devices.signout")
                    .ocClickable(spoken, Role.Button, onSignOut),
                contentAlignment = Alignment.Center,
            ) { Text(signOut, style = MaterialTheme.typography.labelLarge, color = colors.error, modifier = Modifier.padding(horizontal = OcDimens.smallGap)) }
        } else {
            // Disabled: the control stays in place at reduced alpha without a click handler,
            // as its own accessibility node.
            Box(
                modifier = Modifier
                    .ocTestId("devices.signout")
                    .heightIn(min = OcDimens.minTouch)
                    .alpha(0.38f)
                    .semantics(mergeDescendants = true) {
                        role = Role.Button
                        // Same label as the enabled control, so what is announced does not change
                        // between states.
                        contentDescription = spoken
                    },
                contentAlignment = Alignment.Center,
            ) { Text(signOut, style = MaterialTheme.typography.labelLarge, color = colors.error, modifier = Modifier.padding(horizontal = OcDimens.smallGap)) }
        }
    }
}

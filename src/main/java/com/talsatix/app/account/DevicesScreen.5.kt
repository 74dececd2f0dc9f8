package com.talsatix.app.account

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.semantics
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocClickable
import com.talsatix.app.theme.ocTestId
import com.talsatix.app.ui.OcBottomSheet
import com.talsatix.shared.account.DeviceRow
import com.talsatix.ui.strings.OcPlural
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocPlural
import com.talsatix.ui.strings.ocString

@Composable
private fun SignOutAll(
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    val label = ocString(OcStr.devices_sign_out_everywhere)
    val shape = RoundedCornerShape(OcDimens.cardCorner)
    // The clip comes before the border and the click modifier, so anything drawn after it stays
    // inside the rounded shape.
    val base =
        Modifier
            .fillMaxWidth()
            .heightIn(min = OcDimens.minTouch)
            .clip(shape)
            .border(BorderStroke(OcDimens.hairline, colors.outlineVariant), shape)
            .ocTestId("devices.signoutall")
    // Both branches render the same content, so only the wrapper and its semantics differ.
    val body: @Composable () -> Unit = { signOutAllLambda0(colors, label) }
    if (enabled) {
        Box(
            modifier =
                base.ocClickable(label = label, role = Role.Button, onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            body()
        }
    } else {
        // Dimmed and not clickable, but still announced with its label.
        Box(
            modifier =
                base
                    .alpha(0.38f)
                    .semantics(mergeDescendants = true) {
                        // The enabled branch gets its label from ocClickable, so this branch sets
                        // it directly and marks the node disabled instead of dropping it.
                        contentDescription = label
                        disabled()
                    },
            contentAlignment = Alignment.Center,
        ) {
            body()
        }
    }
}

/**
 * Confirmation sheet for signing out one device ([Confirm.One]) or all other devices
 * ([Confirm.Others]). [what] decides the title and body; [onYes] confirms and [onDismiss]
 * closes the sheet. [others] is the number of other devices, used for the plural body.
 */
@Composable
private fun ConfirmSheet(
    what: Confirm,
    others: Int,
    onYes: () -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    val (title, body) =
        when (what) {
            is Confirm.One -> {
                // A blank device name falls back to the unnamed label, so the title never shows an
                // empty name.
                val name = what.row.name.ifBlank { ocString(OcStr.devices_unnamed) }
                ocString(OcStr.devices_confirm_title, name) to ocString(OcStr.devices_confirm_body)
            }
            Confirm.Others ->
                ocString(OcStr.devices_confirm_all_title) to
                    ocPlural(OcPlural.devices_confirm_all_body, others, others)
        }
    OcBottomSheet(
        onDismiss = onDismiss,
        title = title,
    ) {
        confirmSheetLambda1(colors, title, body, onYes, onDismiss, this)
    }
}

private fun currentConfirm(confirmState: MutableState<Confirm?>): Confirm? = confirmState.value

private fun setConfirm(confirmState: MutableState<Confirm?>, confirm: Confirm?) {
    confirmState.value = confirm
}

/** Opens the confirmation for signing out a single device. */
private fun askToRevoke(confirmState: MutableState<Confirm?>, row: DeviceRow) {
    // Replaces any confirmation that is already open.
    setConfirm(confirmState, Confirm.One(row))
}

/** Closes the sheet, then revokes the device or devices that [what] names. */
private fun revokeConfirmed(
    what: Confirm,
    controller: DevicesController,
    confirmState: MutableState<Confirm?>,
) {
    // Clears the sheet before revoking; the request still runs because it reads the passed-in
    // what, not the now-null state.
    setConfirm(confirmState, null)
    when (what) {
        is Confirm.One -> controller.revoke(what.row.id)
        Confirm.Others -> controller.revokeOthers()
    }
}

package com.talsatix.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocClickable
import com.talsatix.app.theme.ocTestId
import com.talsatix.ui.auth.Confirm
import com.talsatix.ui.icons.OcIcon
import com.talsatix.ui.icons.ocIcon
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

@Composable
private fun NavRow(label: OcStr, icon: OcIcon, id: String? = null, onClick: () -> Unit) {
    // Resolved once so the click label and the visible text are the same string.
    val text = ocString(label)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .ocClickable(text, Role.Button, onClick)
            .then(id?.let { Modifier.ocTestId(it) } ?: Modifier)
            .padding(vertical = OcDimens.smallGap),
        horizontalArrangement = Arrangement.spacedBy(OcDimens.gap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icons get no content description because the row's click label already carries the
        // text.
        Icon(ocIcon(icon), null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(
            text,
            Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyLarge,
        )
        Icon(ocIcon(OcIcon.chevron), null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

// texts maps a string key to the OcStr shown as the dialog body.
@Composable
fun ConfirmDialog(
    confirm: Confirm?,
    actions: YouActions,
    texts: (String) -> OcStr = OcStr::valueOf,
) {
    // A null confirm shows no dialog.
    when (confirm) {
        is Confirm.Logout -> AlertDialog(
            onDismissRequest = actions.dismissConfirm,
            title = { Text(ocString(OcStr.sign_out_unsent_title)) },
            text = { Text(ocString(texts("YouConfirmLogoutBody"))) },
            confirmButton = {
                TextButton(
                    modifier = Modifier.ocTestId("you.logout.confirm"),
                    onClick = actions.confirmLogout,
                ) {
                    Text(ocString(OcStr.sign_out_confirm))
                }
            },
            dismissButton = {
                TextButton(onClick = actions.dismissConfirm) {
                    Text(ocString(OcStr.actions_cancel))
                }
            },
        )
        is Confirm.SignOutOtherAccount -> {
            // Remembered per actions so the dismiss callback keeps the same lambda across
            // recompositions. Dismissing outside the dialog counts as a cancel, the same as the
            // Cancel button.
            val cancel = remember(actions) {
                { actions.confirmOtherAccount(false) }
            }
            AlertDialog(
                onDismissRequest = cancel,
                text = {
                    Text(ocString(texts("YouConfirmLogoutOtherBody"), confirm.account))
                },
                confirmButton = {
                    TextButton(
                        modifier = Modifier.ocTestId("you.accounts.switch"),
                        onClick = { actions.confirmOtherAccount(true) },
                    ) {
                        Text(ocString(OcStr.t_replace))
                    }
                },
                dismissButton = {
                    TextButton(onClick = { actions.confirmOtherAccount(false) }) {
                        Text(ocString(OcStr.actions_cancel))
                    }
                },
            )
        }
        null -> Unit
    }
}

package com.talsatix.app.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.talsatix.ui.auth.Confirm
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

// Shows the pending confirmation, if any: sign-out or replacing the signed-in account.
@Composable
fun ConfirmDialog(
    confirm: Confirm?,
    actions: YouActions,
    texts: (String) -> OcStr? = { null },
) {
    // Wording can be overridden by key through texts; a null result, which the default always
    // gives, falls back to the bundled string.
    when (confirm) {
        is Confirm.SignOut -> AlertDialog(
            onDismissRequest = actions.dismissConfirm,
            text = {
                Text(ocString(texts("mobile:signOut.unsentMessage") ?: OcStr.sign_out_unsent_message))
            },
            confirmButton = {
                TextButton(onClick = actions.confirmSignOut) {
                    Text(ocString(OcStr.sign_out_confirm))
                }
            },
            dismissButton = {
                TextButton(onClick = actions.dismissConfirm) {
                    // Back or outside taps also call dismissConfirm, so only the confirm button
                    // signs out.
                    Text(ocString(OcStr.t_keep_signed_in))
                }
            },
        )
        is Confirm.OtherAccount -> AlertDialog(
            onDismissRequest = { actions.confirmOtherAccount(false) },
            text = {
                Text(noteText(confirm.note, texts))
            },
            confirmButton = {
                TextButton(onClick = { actions.confirmOtherAccount(true) }) {
                    // Back or outside taps report false, like Not now, so only this button
                    // replaces the account.
                    Text(ocString(OcStr.t_replace))
                }
            },
            dismissButton = {
                TextButton(onClick = { actions.confirmOtherAccount(false) }) {
                    Text(ocString(OcStr.t_not_now))
                }
            },
        )
        // No pending confirmation, so no dialog is shown.
        null -> Unit
    }
}

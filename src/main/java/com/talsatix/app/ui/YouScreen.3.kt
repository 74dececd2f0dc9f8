package com.talsatix.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.talsatix.app.theme.OcDimens
import com.talsatix.shared.auth.SessionState
import com.talsatix.shared.auth.SignedOutReason
import com.talsatix.ui.auth.AuthUi
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

// Signed-out section: avatar, title, subtitle, then either a status slot,
// the pending-browser-flow notice, or the sign-in buttons.
@Composable
private fun ColumnScope.SignedOut(
    ui: AuthUi,
    state: SessionState.SignedOut,
    actions: YouActions,
    status: (@Composable ColumnScope.() -> Unit)?,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(OcDimens.gap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar(null)
        Column(modifier = Modifier.weight(1f)) {
            Text(
                ocString(OcStr.you_signed_out_title),
                style = MaterialTheme.typography.titleLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The subtitle and the benefit rows below are both hidden while a browser flow is
            // pending.
            if (!ui.flowPending) {
                Text(
                    ocString(OcStr.sign_in_subtitle),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }

    if (!ui.flowPending) {
        JoinBenefitRows(joinBenefits(JoinSurface.YOU))
    }

    // A supplied status slot takes precedence over both the pending-flow notice and the sign-in
    // buttons, and the early return keeps either from rendering under it. Benefit rows above still
    // show unless a flow is pending.
    if (status != null) {
        status()
        return
    }

    if (ui.flowPending) {
        Text(
            ocString(OcStr.sign_in_continue_in_browser),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        OutlinedButton(
            onClick = actions.cancelSignIn,
            modifier = Modifier.fillMaxWidth(),
        ) {}
        return
    }

    // Only a REVOKED sign-out switches the label to sign-in-again; every other reason uses the
    // default label.
    val primary =
        if (state.reason == SignedOutReason.REVOKED) {
            OcStr.sign_in_again
        } else {
            OcStr.you_sign_in
        }
    // The buttons stay visible but disabled while ui.busy is set.
    JoinButtons(
        primaryLabel = primary,
        enabled = !ui.busy,
        onSignIn = actions.signIn,
        onCreateAccount = actions.createAccount,
    )
}

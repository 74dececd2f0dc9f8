package com.talsatix.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocClickable
import com.talsatix.app.theme.ocTestId
import com.talsatix.shared.account.resolveAvatar
import com.talsatix.shared.auth.SessionState
import com.talsatix.ui.icons.OcIcon
import com.talsatix.ui.icons.ocIcon
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

// Identity card shown for a signed-in account: the avatar, the display name, the handle
// and the device name, with an optional chevron when tapping the card opens the account.
@Composable
private fun SignedInIdentity(state: SessionState.SignedIn, onAccount: (() -> Unit)?) {
    val account = state.account
    // Display name wins over username, and with neither the title text is empty rather than null.
    val name = account.displayName ?: account.username ?: ""
    val signedInAs = ocString(OcStr.sign_in_signed_in_as, name)
    val open = ocString(OcStr.acct_title)
    val base = Modifier.fillMaxWidth().ocTestId("account.youcard")
    val half =
        if (onAccount != null) {
            // When a handler is given, the whole card becomes one button whose accessibility label
            // joins the signed-in name with the account title, so screen readers announce a single
            // action.
            base.ocClickable("$signedInAs. $open", Role.Button, onAccount)
        } else {
            base
        }
    Row(
        modifier = half,
        horizontalArrangement = Arrangement.spacedBy(OcDimens.gap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        OcAvatar(
            resolveAvatar(account.image, apiBase = "https://media.example"),
            youInitial(account.displayName, account.username),
            size = 56.dp,
        )
        // The weight lets the text column take the leftover width, which keeps the chevron at the
        // trailing edge.
        Column(Modifier.weight(1f)) {
            Text(
                name,
                style = MaterialTheme.typography.titleLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // A blank or missing username is skipped so no bare "@" line appears.
            account.username?.takeIf { it.isNotBlank() }?.let {
                Text(
                    "@$it",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            if (account.deviceName.isNotBlank()) {
                Text(
                    account.deviceName,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        if (onAccount != null) {
            // The chevron has no description because the card's click label already names the
            // action.
            Icon(
                painter = ocIcon(OcIcon.chevron),
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

package com.talsatix.app.account

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocClickable
import com.talsatix.app.theme.ocTestId
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

// Photo status section of the account screen: shows upload progress, failures and photo notices,
// and offers the site action and the remove action.
@Composable
private fun PhotoStatus(
    account: AccountController,
    busy: Boolean,
    canEdit: Boolean,
    hasPhoto: Boolean,
    onRemove: () -> Unit,
    onSite: () -> Unit,
) {
    // Every branch below must assign message and isError exactly once, so a new phase, failure or
    // notice value fails to compile until it is handled.
    val message: String?
    val isError: Boolean
    var offerSite = false
    when (val phase = account.photo) {
        PhotoPhase.Busy -> {
            message = ocString(OcStr.acct_photo_uploading)
            isError = false
        }
        is PhotoPhase.Failed -> {
            isError = true
            // The site action is offered only when the failure reason is NOT_AVAILABLE; every
            // other failure shows just the message.
            offerSite = phase.reason == PhotoFailure.NOT_AVAILABLE
            message = ocString(
                when (phase.reason) {
                    PhotoFailure.TOO_BIG -> OcStr.acct_photo_too_big
                    PhotoFailure.UNSUPPORTED -> OcStr.acct_photo_unsupported
                    PhotoFailure.UNREADABLE -> OcStr.acct_photo_unreadable
                    PhotoFailure.LIMITED -> OcStr.acct_err_limited
                    PhotoFailure.PAUSED -> OcStr.acct_err_paused
                    PhotoFailure.NOT_AVAILABLE -> OcStr.acct_not_available
                    PhotoFailure.OFFLINE -> OcStr.acct_offline
                    PhotoFailure.FAILED -> OcStr.acct_err_failed
                },
            )
        }
        // Saved and removed notices show only while the photo phase is idle, so an upload in
        // progress or a failure hides any pending notice.
        PhotoPhase.Idle ->
            when (account.notice) {
                AccountNotice.PHOTO_SAVED -> {
                    message = ocString(OcStr.acct_photo_saved)
                    isError = false
                }
                AccountNotice.PHOTO_REMOVED -> {
                    message = ocString(OcStr.acct_photo_removed)
                    isError = false
                }
                null -> {
                    message = null
                    isError = false
                }
            }
    }
    if (message != null) {
        StatusLine(message, "account.notice", isError)
    }
    if (offerSite) {
        TextButton(
            onClick = onSite,
            modifier = Modifier.heightIn(min = OcDimens.minTouch),
        ) {
            // The text beside the icon already names the action, so the icon gets no description
            // of its own.
            Icon(imageVector = Icons.Outlined.Language, contentDescription = null)
            Text(ocString(OcStr.acct_open_on_site), modifier = Modifier.padding(start = OcDimens.gap / 2))
        }
    }
    // Removing is hidden during an upload but stays shown when editing is locked.
    if (hasPhoto && !busy) {
        val label = ocString(OcStr.acct_remove_photo)
        Box(
            modifier = Modifier.ocTestId("account.photo.remove")
                .ocClickable(label, role = Role.Button) {
                    // The action stays visible while editing is locked but does nothing then.
                    if (canEdit) onRemove()
                },
            contentAlignment = Alignment.Center,
        ) {
            Text(
                label,
                modifier = Modifier.padding(horizontal = OcDimens.gap),
                color =
                    if (canEdit) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelLarge,
            )
        }
    }
}

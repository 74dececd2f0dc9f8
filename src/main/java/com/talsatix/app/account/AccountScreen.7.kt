package com.talsatix.app.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocTestId
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

// Content of the remove-photo bottom sheet: its title, body text and the
// confirm and cancel buttons.
@Composable
private fun RemovePhotoSheetContent(
    colors: ColorScheme,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Scrolls so both buttons stay reachable when large font scales make the content taller than
    // the sheet. Both paddings sit inside the scroll, so they scroll with the content.
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = OcDimens.screenPadding)
                .padding(bottom = OcDimens.screenPadding),
        verticalArrangement = Arrangement.spacedBy(OcDimens.gap),
    ) {
        // Heading semantics let screen-reader users jump straight to the sheet title.
        Text(
            text = ocString(OcStr.acct_remove_title),
            style = MaterialTheme.typography.headlineSmall,
            color = colors.onBackground,
            modifier = Modifier.semantics { heading() },
        )
        Text(
            text = ocString(OcStr.acct_remove_body),
            style = MaterialTheme.typography.bodyMedium,
            color = colors.onSurfaceVariant,
        )
        // Error colors mark this as the destructive choice. heightIn sets only a minimum touch
        // height, so long or scaled text can still grow the button.
        Button(
            onClick = onConfirm,
            colors =
                ButtonDefaults.buttonColors(
                    containerColor = colors.error,
                    contentColor = colors.onError,
                ),
            modifier =
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = OcDimens.minTouch)
                    .ocTestId("account.photo.remove.confirm"),
        ) { Text(ocString(OcStr.acct_remove)) }
        // Cancel calls only onDismiss and keeps the same minimum touch height as confirm.
        TextButton(
            onClick = onDismiss,
            modifier = Modifier.fillMaxWidth().heightIn(min = OcDimens.minTouch),
        ) { Text(ocString(OcStr.actions_cancel)) }
    }
}

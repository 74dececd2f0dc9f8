package com.talsatix.app.account

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocClickable
import com.talsatix.app.theme.ocTestId
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

// Bottom sheet body: title, body text, a sign-out button and a cancel button.
@Composable
private fun ColumnScope.ConfirmSheetContent(
    colors: ColorScheme,
    title: String,
    body: String,
    onYes: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Padding is only on the sides and bottom, none on top. The child test tags extend the
    // "devices.confirm" prefix.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = OcDimens.screenPadding)
            .padding(bottom = OcDimens.screenPadding)
            .ocTestId("devices.confirm"),
        verticalArrangement = Arrangement.spacedBy(OcDimens.gap),
    ) {
        Text(text = title, color = colors.onBackground, style = MaterialTheme.typography.titleLarge)
        Text(text = body, color = colors.onSurfaceVariant, style = MaterialTheme.typography.bodyLarge)
        // Resolved once so the click label and the visible text always match.
        val yes = ocString(OcStr.devices_sign_out)
        // clip must come before background, or the error fill paints square corners outside the
        // rounded shape. heightIn keeps the tap target at least OcDimens.minTouch tall.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = OcDimens.minTouch)
                .clip(RoundedCornerShape(OcDimens.cardCorner))
                .background(colors.error)
                .ocClickable(yes, Role.Button, onClick = onYes)
                .ocTestId("devices.confirm.yes"),
            contentAlignment = Alignment.Center,
        ) { Text(text = yes, color = colors.onError, style = MaterialTheme.typography.labelLarge) }
        // One string serves as both the click label and the visible text, as for the sign-out
        // button.
        val no = ocString(OcStr.actions_cancel)
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .ocClickable(no, Role.Button, onClick = onDismiss)
                .ocTestId("devices.confirm.no"),
            contentAlignment = Alignment.Center,
        ) { Text(text = no, color = colors.onSurfaceVariant, style = MaterialTheme.typography.labelLarge) }
    }
}

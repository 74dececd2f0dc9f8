package com.talsatix.app.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocTestId
import com.talsatix.app.ui.DetailNotice
import com.talsatix.app.ui.ListCard
import com.talsatix.shared.account.DeviceRow
import com.talsatix.shared.account.DevicesModel
import com.talsatix.ui.platform.ocDateTimeAbbrev
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

@Composable
private fun Retry(text: String, id: String, retry: () -> Unit) {
    // The outer test id comes from the caller, so different retry states stay distinguishable.
    Box(Modifier.ocTestId(id), Alignment.TopStart) {
        DetailNotice(null, text, retry, null, "devices.retry")
    }
}

@Composable
private fun Ready(
    model: DevicesModel,
    blocked: Boolean,
    now: Long,
    actionable: Boolean,
    online: Boolean,
    onSignOut: (DeviceRow) -> Unit,
    onSignOutOthers: () -> Unit,
) {
    // Evaluated once against the passed-in time, so the wait notice and the disabled buttons
    // always agree within one composition.
    val waiting = model.waiting(now)
    // A pending wait disables every sign-out action, both per-device and all-others, even when the
    // caller marks the screen actionable.
    val enabled = actionable && !waiting
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(OcDimens.screenPadding),
        verticalArrangement = Arrangement.spacedBy(OcDimens.gap),
        horizontalAlignment = Alignment.Start,
    ) {
        // The unavailable notice is added above the content and does not hide the device list.
        if (blocked) {
            SiteNotice(null, ocString(OcStr.devices_unavailable), Modifier.ocTestId("devices.unavailable"))
        }
        if (waiting) {
            // Falls back to the current time when no revoke-others time is known.
            val whenText = ocDateTimeAbbrev(model.revokeOthersAtMs ?: now)
            SiteNotice(
                ocString(OcStr.devices_wait_title),
                ocString(OcStr.devices_wait_body, whenText),
                Modifier.ocTestId("devices.wait"),
            )
        }
        model.current?.let { CurrentCard(it) }
        // When this is the only device, the others header and list card are replaced by the empty
        // message.
        if (model.onlyThis) {
            Text(
                ocString(OcStr.devices_empty),
                Modifier.fillMaxWidth().padding(vertical = OcDimens.gap).ocTestId("devices.empty"),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyLarge,
            )
        } else {
            Text(ocString(OcStr.devices_others), Modifier.padding(horizontal = OcDimens.smallGap), color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelLarge)
            ListCard { ReadyOthersCard(model, enabled, onSignOut) }
        }
        // Offline hint, shown only when other devices are listed.
        if (!online && !model.onlyThis) {
            Text(ocString(OcStr.devices_offline_action), color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium)
        }
        // Depends only on showRevokeOthers, not onlyThis, so it can appear even when the empty
        // message is shown.
        if (model.showRevokeOthers) SignOutAll(enabled, onSignOutOthers)
    }
}

package com.talsatix.app.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocTestId
import com.talsatix.app.ui.CardRow
import com.talsatix.shared.account.AccountOutcome
import com.talsatix.shared.account.AccountRow
import com.talsatix.shared.account.AccountRows
import com.talsatix.shared.account.RowAction
import com.talsatix.ui.icons.OcIcon
import com.talsatix.ui.platform.LocalSiteOpener
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

@Composable
private fun FailedCard(load: ProfileLoad.Failed, onRetry: () -> Unit, onSite: () -> Unit) {
    val notAvailable = load.outcome == AccountOutcome.NotAvailable
    // Any outcome not listed falls back to the generic load-error text.
    val text = when (load.outcome) {
        AccountOutcome.Offline -> ocString(OcStr.acct_offline)
        AccountOutcome.NotAvailable -> ocString(OcStr.acct_not_available)
        else -> ocString(OcStr.acct_load_error)
    }
    Column(
        modifier = ocTestId(
            Modifier.fillMaxWidth().padding(top = OcDimens.gap),
            "account.error",
        ),
        verticalArrangement = Arrangement.spacedBy(OcDimens.smallGap),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = text,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
        // Only NotAvailable offers the site button. Every other outcome, including Offline and
        // unlisted ones, offers retry.
        if (notAvailable) {
            // heightIn keeps the button at the minimum touch height even with short text.
            Button(
                onClick = onSite,
                modifier = ocTestId(Modifier.heightIn(min = OcDimens.minTouch), "account.edit.site"),
            ) { Text(ocString(OcStr.acct_open_on_site)) }
        } else {
            Button(
                onClick = onRetry,
                modifier = ocTestId(Modifier.heightIn(min = OcDimens.minTouch), "account.retry"),
            ) { Text(ocString(OcStr.station_retry)) }
        }
    }
}

@Composable
private fun RouteRow(
    account: AccountController,
    row: AccountRow,
    divider: Boolean,
    icon: OcIcon,
    onPreferences: () -> Unit,
    onDevices: () -> Unit,
) {
    // Read during composition and used as a remember key, so a new opener rebuilds the click
    // lambda.
    val opener = LocalSiteOpener.current
    val label = ocString(rowLabel(row))
    // Only a Site action counts as external. This one flag drives the spoken suffix, the trailing
    // icon and its size, so they always agree.
    val external = AccountRows.action(row) is RowAction.Site
    // Mark an off-app route explicitly so the user knows it leaves the app.
    val spoken = if (external) label + ". " + ocString(OcStr.common_opens_browser) else label
    // Only the DELETE row gets the error colour. Null keeps CardRow's default.
    CardRow(
        divider = divider,
        description = spoken,
        title = label,
        leadIcon = icon,
        // External icon for a site route, chevron otherwise.
        trailIcon = if (external) OcIcon.external else OcIcon.chevron,
        trailIconSize = if (external) 16.dp else 18.dp,
        onClick = remember(account, row, onPreferences, onDevices, opener) {
            {
                // The click acts on what activate returns, not on the action read above for the
                // icon. An Edit result does nothing here.
                when (val a = account.activate(row)) {
                    RowAction.Preferences -> onPreferences()
                    RowAction.Devices -> onDevices()
                    is RowAction.Site -> opener.open(a.path)
                    is RowAction.Edit -> Unit
                }
            }
        },
        titleColor = if (row == AccountRow.DELETE) MaterialTheme.colorScheme.error else null,
        testTag = rowTestId(row),
    )
}

package com.talsatix.app.ui

import androidx.compose.runtime.Composable
import com.talsatix.app.account.AccountController
import com.talsatix.app.account.DevicesController
import com.talsatix.app.link.LinkInbox
import com.talsatix.app.notify.InboxController
import com.talsatix.ui.strings.OcStr

/**
 * The controllers and slots the host supplies to [HostedScreens] for the account stack
 * (account · devices · notifications).
 */
class HostedStack(
    val account: AccountController,
    val devices: DevicesController,
    val inbox: InboxController,
    val links: LinkInbox,
    /** Shows a toast for the given string key. */
    val toast: (OcStr) -> Unit,
    /** Composable slot drawn as the alerts row on the notifications screen. */
    val alertsRow: @Composable () -> Unit,
)

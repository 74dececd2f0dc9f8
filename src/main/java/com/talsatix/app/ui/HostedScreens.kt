package com.talsatix.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.talsatix.app.account.AccountScreen
import com.talsatix.app.account.DevicesScreen
import com.talsatix.app.notify.NotificationsScreen
import com.talsatix.shared.nav.Screen

/** True when [screen] is one of the hosted account-stack screens (account · devices · notifications). */
fun hostsAccountStack(screen: Screen): Boolean =
    screen == Screen.Account || screen == Screen.Devices || screen == Screen.Notifications

/**
 * Draws the hosted screens (account · devices · notifications) with the controllers from [stack]
 * and the shared arguments from [args]. Returns true when it drew a screen.
 */
@Composable
fun HostedScreens(screen: Screen, args: HostedArgs, stack: HostedStack, modifier: Modifier): Boolean {
    // The branches must match the screens listed in hostsAccountStack; a screen listed there but
    // missing here falls to else and draws nothing.
    when (screen) {
        Screen.Devices -> DevicesScreen(
            controller = stack.devices,
            reachability = args.reach,
            toast = stack.toast,
            modifier = modifier,
        )
        // Deleting the account pops back through args.onPop instead of pushing another screen.
        Screen.Account -> AccountScreen(
            account = stack.account,
            ui = args.ui,
            actions = args.actions,
            reach = args.reach,
            onPreferences = { args.push(Screen.Preferences) },
            onDevices = { args.push(Screen.Devices) },
            onClose = args.onPop,
            modifier = modifier,
        )
        Screen.Notifications -> NotificationsScreen(
            inbox = stack.inbox,
            deepLinks = stack.links,
            reach = args.reach,
            onNav = args.push,
            toast = stack.toast,
            prefsRow = stack.alertsRow,
            modifier = modifier,
        )
        else -> return false
    }
    // Reached only after one of the three branches drew.
    return true
}

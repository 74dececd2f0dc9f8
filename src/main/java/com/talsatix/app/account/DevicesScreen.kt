package com.talsatix.app.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocTestId
import com.talsatix.app.ui.DetailSkeleton
import com.talsatix.shared.account.DevicesPhase
import com.talsatix.shared.platform.ocNowMs
import com.talsatix.shared.sync.Reachability
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

// Starts the controller, surfaces failures as a toast, and shows the page for the
// current device phase together with its confirmation sheet.
@Composable
fun DevicesScreen(
    controller: DevicesController,
    reachability: Reachability,
    toast: (OcStr) -> Unit,
    modifier: Modifier = Modifier
) {
    // Keyed on Unit, so open() runs once each time this screen enters composition and not on
    // recomposition; the retry buttons call it again.
    LaunchedEffect(Unit) { controller.open() }

    // Show a toast (inbox_action_failed) whenever the failure count changes and is positive.
    val failures = controller.failures
    // Keying on the count means a repeated failure toasts again only if the count moves, and an
    // unchanged positive count does not re-toast on recomposition.
    LaunchedEffect(failures) { if (controller.failures > 0) toast(OcStr.inbox_action_failed) }

    val model = controller.model
    // Read once per composition, so times shown in the ready page advance only when something
    // recomposes.
    val now = ocNowMs()
    // Any reachability other than DOWN counts as online.
    val online = reachability != Reachability.DOWN
    // Kept with remember rather than rememberSaveable, so a pending confirmation is dropped on
    // configuration change.
    val confirm = remember { mutableStateOf<Confirm?>(null) }

    Box(modifier.fillMaxSize().ocTestId("devices.root")) {
        when (model.phase) {
            DevicesPhase.LOADING -> DetailSkeleton(Modifier.ocTestId("devices.loading"))
            DevicesPhase.ERROR -> Retry(
                text = ocString(OcStr.devices_error),
                id = "devices.error",
                retry = controller::open
            )
            DevicesPhase.OFFLINE -> Retry(
                text = ocString(OcStr.devices_offline),
                id = "devices.error",
                retry = controller::open
            )
            DevicesPhase.UNAVAILABLE -> Column(
                Modifier
                    .fillMaxWidth()
                    .padding(OcDimens.screenPadding)
                    .ocTestId("devices.unavailable"),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                SiteNotice(title = null, text = ocString(OcStr.devices_unavailable))
            }
            DevicesPhase.READY -> Ready(
                model = model,
                blocked = controller.blocked,
                now = now,
                busy = online && !controller.busy,
                online = online,
                onRow = { row -> onRowTapped(confirm, row) },
                onOthers = { setConfirm(confirm, Confirm.Others) },
            )
        }
    }

    // Confirmation sheet for the pending action.
    confirmOf(confirm)?.let { what ->
        ConfirmSheet(
            what = what,
            others = model.others.size,
            onYes = { onConfirmYes(what, controller, confirm) },
            onDismiss = { setConfirm(confirm, null) }
        )
    }
}

/** Alpha for disabled content. */
private const val DISABLED_ALPHA = 0.38f

/*
 * Shows the account's signed-in devices and lets the user sign one other device out, or all others
 * at once. DevicesScreen starts the controller, reads its model, failure count, busy and blocked
 * flags, and picks a page from the model's phase; the READY page is built by Ready from the
 * current-device card, the other-device rows and the sign-out-all button. A sign-out tap never
 * revokes directly: it stores a Confirm in remembered state, and ConfirmSheet is shown while that
 * state is non-null. Confirming clears the state first and only then calls the controller's revoke
 * or revokeOthers.
 */
package com.talsatix.app.account

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import com.talsatix.app.notify.ageText
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocClickable
import com.talsatix.app.theme.ocTestId
import com.talsatix.app.ui.DetailNotice
import com.talsatix.app.ui.DetailSkeleton
import com.talsatix.app.ui.ListCard
import com.talsatix.app.ui.OcBottomSheet
import com.talsatix.shared.account.DeviceKind
import com.talsatix.shared.account.DeviceRow
import com.talsatix.shared.account.DevicesModel
import com.talsatix.shared.account.DevicesPhase
import com.talsatix.shared.account.deviceKind
import com.talsatix.shared.notify.AgeUnit
import com.talsatix.shared.notify.ageOf
import com.talsatix.shared.platform.ocNowMs
import com.talsatix.shared.sync.Reachability
import com.talsatix.ui.icons.OcIcon
import com.talsatix.ui.icons.ocIcon
import com.talsatix.ui.platform.ocDateMonthYear
import com.talsatix.ui.platform.ocDateTimeAbbrev
import com.talsatix.ui.strings.OcPlural
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocPlural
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
    // Keyed on Unit, so open runs once when DevicesScreen enters composition and not on later
    // recompositions; after that, only the retry pages call it again.
    LaunchedEffect(Unit) { controller.open() }

    // Show a toast (inbox_action_failed) whenever the failure count changes and is positive.
    val failures = controller.failures
    // The effect restarts each time the failures value changes, for example 0 to 1 and then 1 to 2
    // gives two toasts, while a drop back to 0 gives none. If the count is already positive on the
    // first composition, a toast also shows then.
    LaunchedEffect(failures) { if (controller.failures > 0) toast(OcStr.inbox_action_failed) }

    val model = controller.model
    // Read once per composition of DevicesScreen and passed down, so the wait check in Ready and
    // its date fallback share one instant that does not advance between recompositions.
    val now = ocNowMs()
    // Only DOWN counts as offline; every other Reachability value is treated as online.
    val online = reachability != Reachability.DOWN
    // Holds the pending sign-out, with null meaning no sheet. It is a plain remember, so it
    // survives recomposition but is not saved when the composition is recreated.
    val confirm = remember { mutableStateOf<Confirm?>(null) }

    Box(modifier.fillMaxSize().ocTestId("devices.root")) {
        // Each phase maps to exactly one page, and only READY shows device rows and sign-out
        // controls.
        when (model.phase) {
            DevicesPhase.LOADING -> DetailSkeleton(Modifier.ocTestId("devices.loading"))
            // ERROR and OFFLINE differ only in message and test id; both retry by calling open
            // again.
            DevicesPhase.ERROR -> Retry(
                text = ocString(OcStr.devices_error),
                id = "devices.error",
                retry = controller::open
            )
            DevicesPhase.OFFLINE -> Retry(
                text = ocString(OcStr.devices_offline),
                id = "devices.offline",
                retry = controller::open
            )
            // UNAVAILABLE shows a notice with no retry control, so this page stays until the
            // controller's phase changes.
            DevicesPhase.UNAVAILABLE -> Column(
                Modifier
                    .fillMaxWidth()
                    .padding(OcDimens.screenPadding)
                    .ocTestId("devices.unavailable"),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                SiteNotice(title = null, body = ocString(OcStr.devices_unavailable))
            }
            // actionable needs both connectivity and an idle controller; online is passed
            // separately because Ready also uses it for the offline hint, which depends on
            // connectivity alone.
            DevicesPhase.READY -> Ready(
                model = model,
                blocked = controller.blocked,
                now = now,
                actionable = online && !controller.busy,
                online = online,
                onSignOut = { row -> askToRevoke(confirm, row) },
                onSignOutOthers = { setConfirm(confirm, Confirm.Others) },
            )
        }
    }

    // Confirmation sheet for the pending action.
    currentConfirm(confirm)?.let { what ->
        ConfirmSheet(
            what = what,
            others = model.others.size,
            onYes = { revokeConfirmed(what, controller, confirm) },
            onDismiss = { setConfirm(confirm, null) }
        )
    }
}

/** Alpha for disabled content. */
private const val DISABLED_ALPHA = 0.38f

/**
 * Puts the page-specific test id on the wrapper, while the retry control inside always carries
 * devices.retry for both the error and offline pages.
 */
@Composable
private fun Retry(text: String, id: String, retry: () -> Unit) {
    Box(Modifier.ocTestId(id), Alignment.TopStart) {
        // The null first argument leaves the notice without a title, matching the SiteNotice use
        // on the UNAVAILABLE page.
        DetailNotice(null, text, retry, retryId = "devices.retry")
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
    // Decides whether the model reports a wait at the given time; while it is true, every sign-out
    // control is dimmed even when online and idle. For example, online, not busy and waiting gives
    // enabled false.
    val waiting = model.waiting(now)
    val enabled = actionable && !waiting
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(OcDimens.screenPadding),
        verticalArrangement = Arrangement.spacedBy(OcDimens.gap),
        horizontalAlignment = Alignment.Start,
    ) {
        // The blocked notice sits above the list, while the rows and buttons below still render;
        // it reuses the devices.unavailable test id from the UNAVAILABLE page.
        if (blocked) {
            SiteNotice(null, ocString(OcStr.devices_unavailable), Modifier.ocTestId("devices.unavailable"))
        }
        if (waiting) {
            // Falls back to the current time when no revoke-others time is known.
            val whenText = ocDateTimeAbbrev(model.revokeOthersAtMs ?: now)
            // whenText is passed as a format argument into the wait body string, so the body shows
            // the formatted date and time.
            SiteNotice(
                ocString(OcStr.devices_wait_title),
                ocString(OcStr.devices_wait_body, whenText),
                Modifier.ocTestId("devices.wait"),
            )
        }
        // The current-device card appears only when the model has a current row; a null current
        // simply skips it.
        model.current?.let { CurrentCard(it) }
        // onlyThis chooses between the centered empty message and the labelled list of other
        // devices.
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
            // Rows get enabled, which already folds in connectivity, busy and waiting, so one flag
            // drives every row's sign-out control.
            ListCard { ReadyOtherRows(model, enabled, onSignOut) }
        }
        // Offline hint, shown only when other devices are listed.
        if (!online && !model.onlyThis) {
            Text(ocString(OcStr.devices_offline_action), color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium)
        }
        // The model alone decides whether sign-out-all appears, and it uses the same enabled flag
        // as the rows.
        if (model.showRevokeOthers) SignOutAll(enabled, onSignOutOthers)
    }
}

/**
 * Mutable state for the Devices screen: the caller's device id and whether it may revoke
 * ([callerDeviceId] + [canRevoke]), the signed-out remember-device opt-in ([rememberEnabled]),
 * and the per-device toggles.
 */
@Stable
private class DevicesScreenState(
    callerDeviceId: String,
    canRevoke: Boolean,
    rememberEnabled: Boolean,
    expiresDownloads: Boolean,
    device1Active: Boolean,
    device2Active: Boolean
) {
    /**
     * Stored as nullable although the constructor takes a non-null id, so the device id can later
     * be cleared to null.
     */
    var callerDeviceId by mutableStateOf<String?>(callerDeviceId)
    var canRevoke by mutableStateOf(canRevoke)
    // Signed-out remember-device opt-in.
    var rememberEnabled by mutableStateOf(rememberEnabled)
    var expiresDownloads by mutableStateOf(expiresDownloads)
    var device1Active by mutableStateOf(device1Active)
    var device2Active by mutableStateOf(device2Active)
}

/**
 * Draws a round badge for a device kind: COMPUTER gets the monitor icon and every other kind the
 * smartphone icon. accent switches the background and tint to the primary-container pair.
 */
@Composable
private fun Tile(kind: DeviceKind, size: Dp, accent: Boolean) {
    val colors = MaterialTheme.colorScheme
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .background(if (accent) colors.primaryContainer else colors.surfaceVariant),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            ocIcon(if (kind == DeviceKind.COMPUTER) OcIcon.monitor else OcIcon.smartphone),
            contentDescription = null,
            modifier = Modifier.size(OcDimens.icon),
            tint = if (accent) colors.onPrimaryContainer else colors.onSurfaceVariant
        )
    }
}

@Composable
private fun CurrentCard(row: DeviceRow) {
    // The blank-name fallback here matches OtherRow and ConfirmSheet, so one device reads the same
    // in every place.
    val colors = MaterialTheme.colorScheme
    // Prefer the server-assigned name; fall back to a generic name when it is blank.
    val name = row.name.ifBlank { ocString(OcStr.devices_unnamed) }
    // A null createdAtMs makes year null, which in turn makes signedIn null and hides that line.
    val year = row.createdAtMs?.let { ocDateMonthYear(it) }
    // "Signed in <date>" only when the creation time is known.
    val signedIn = year?.let { ocString(OcStr.devices_signed_in, it) }
    val thisDevice = ocString(OcStr.devices_this)
    ListCard {
        CurrentCardContent(name, thisDevice, signedIn, row, colors)
    }
}

/** "Last used" age text; null when the device was never used. */
@Composable
private fun lastUsedText(ms: Long?): String? =
    ms?.let {
        // Reads its own clock instead of the now from DevicesScreen, so the age text is computed
        // at the time this row composes.
        val now = ocNowMs()
        val a = ageOf(it, now)
        // An age whose unit is NOW gets a dedicated string; any other age goes through ageText and
        // is inserted into the last-used string.
        if (a.unit == AgeUnit.NOW) ocString(OcStr.devices_last_used_now)
        else ocString(OcStr.devices_last_used, ageText(it, now))
    }

/** One signed-in device row with its name, last-used text and sign-out control. */
@Composable
private fun OtherRow(row: DeviceRow, enabled: Boolean, onSignOut: () -> Unit) {
    val colors = MaterialTheme.colorScheme
    val name = row.name.ifBlank { ocString(OcStr.devices_unnamed) }
    val used = lastUsedText(row.lastUsedAtMs)
    val signOut = ocString(OcStr.devices_sign_out)
    // The spoken label includes the device name, so a screen reader can tell each row's sign-out
    // control apart from the others.
    val spoken = ocString(OcStr.devices_sign_out_name, name)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = OcDimens.deviceTile + OcDimens.gap)
            .padding(
                start = OcDimens.screenPadding,
                end = OcDimens.smallGap,
                top = OcDimens.smallGap,
                bottom = OcDimens.smallGap,
            )
            .ocTestId("devices.row"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(OcDimens.gap),
    ) {
        Tile(deviceKind(row.platform), OcDimens.deviceTile, accent = false)
        // One merged accessibility node over the name and last-used text.
        val nameCol = Modifier
            .weight(1f)
            .semantics(mergeDescendants = true) {
                // Joins name and used text with a comma; for a name N and used text U it reads "N,
                // U", and with no used text it reads N alone.
                contentDescription = if (used != null) "$name, $used" else name
            }
        Column(
            modifier = nameCol,
        ) {
            Text(
                name,
                style = MaterialTheme.typography.bodyLarge,
                color = colors.onBackground,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            if (used != null) Text(
                used,
                style = MaterialTheme.typography.bodyMedium,
                color = colors.onSurfaceVariant,
            )
        }
        // Both branches keep the same test id and text, so the row's layout does not shift when
        // enabled flips; only click handling and alpha change.
        if (enabled) {
            Box(
                modifier = Modifier
                    .ocTestId("devices.signout")
                    .ocClickable(spoken, Role.Button, onSignOut),
                contentAlignment = Alignment.Center,
            ) { Text(signOut, style = MaterialTheme.typography.labelLarge, color = colors.error, modifier = Modifier.padding(horizontal = OcDimens.smallGap)) }
        } else {
            // Disabled: the control stays in place at reduced alpha without a click handler,
            // as its own accessibility node.
            Box(
                modifier = Modifier
                    .ocTestId("devices.signout")
                    .heightIn(min = OcDimens.minTouch)
                    .alpha(0.38f)
                    .semantics(mergeDescendants = true) {
                        role = Role.Button
                        contentDescription = spoken
                        disabled()
                    },
                contentAlignment = Alignment.Center,
            ) { Text(signOut, style = MaterialTheme.typography.labelLarge, color = colors.error, modifier = Modifier.padding(horizontal = OcDimens.smallGap)) }
        }
    }
}

/**
 * A full-width outlined button for signing out all other devices; it takes the same enabled or
 * dimmed form as the row controls.
 */
@Composable
private fun SignOutAll(
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    val label = ocString(OcStr.devices_sign_out_everywhere)
    val shape = RoundedCornerShape(OcDimens.cardCorner)
    // The clip comes before the border so the button's clickable ripple stays inside the rounded
    // shape drawn by the border.
    val base =
        Modifier
            .fillMaxWidth()
            .heightIn(min = OcDimens.minTouch)
            .clip(shape)
            .border(BorderStroke(OcDimens.hairline, colors.outlineVariant), shape)
            .ocTestId("devices.signoutall")
    // The label content is built once and shared by both branches, so the enabled and disabled
    // buttons look the same apart from alpha.
    val body: @Composable () -> Unit = { signOutAllLabel(colors, label) }
    if (enabled) {
        Box(
            modifier =
                base.ocClickable(label = label, role = Role.Button, onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            body()
        }
    } else {
        // Dimmed and not clickable, but still announced with its label.
        Box(
            modifier =
                base
                    .alpha(0.38f)
                    .semantics(mergeDescendants = true) {
                        contentDescription = label
                        disabled()
                    },
            contentAlignment = Alignment.Center,
        ) {
            body()
        }
    }
}

/**
 * Confirmation sheet for signing out one device ([Confirm.One]) or all other devices
 * ([Confirm.Others]). [what] decides the title and body; [onYes] confirms and [onDismiss]
 * closes the sheet. [others] is the number of other devices, used for the plural body.
 */
@Composable
private fun ConfirmSheet(
    what: Confirm,
    others: Int,
    onYes: () -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    // Each branch yields a title and body pair that is unpacked here, so both kinds of sheet share
    // the same layout.
    val (title, body) =
        when (what) {
            is Confirm.One -> {
                // The name comes from the row captured when the user tapped, not from the current
                // model.
                val name = what.row.name.ifBlank { ocString(OcStr.devices_unnamed) }
                ocString(OcStr.devices_confirm_title, name) to ocString(OcStr.devices_confirm_body)
            }
            Confirm.Others ->
                ocString(OcStr.devices_confirm_all_title) to
                    ocPlural(OcPlural.devices_confirm_all_body, others, others)
        }
    OcBottomSheet(
        onDismissRequest = onDismiss,
        title = title,
    ) {
        ConfirmSheetContent(colors, title, body, onYes, onDismiss)
    }
}

/**
 * Reading and writing go through these helpers, so every change to the pending action passes
 * through setConfirm.
 */
private fun currentConfirm(confirmState: MutableState<Confirm?>): Confirm? = confirmState.value

private fun setConfirm(confirmState: MutableState<Confirm?>, confirm: Confirm?) {
    confirmState.value = confirm
}

/** Opens the confirmation for signing out a single device. */
private fun askToRevoke(confirmState: MutableState<Confirm?>, row: DeviceRow) {
    // Opening a sheet for a new row replaces any pending action, because the state holds only one
    // Confirm.
    setConfirm(confirmState, Confirm.One(row))
}

/** Closes the sheet, then revokes the device or devices that [what] names. */
private fun revokeConfirmed(
    what: Confirm,
    controller: DevicesController,
    confirmState: MutableState<Confirm?>,
) {
    // The state is cleared before calling the controller, so the sheet closes right away whether
    // or not the revoke succeeds.
    setConfirm(confirmState, null)
    when (what) {
        is Confirm.One -> controller.revoke(what.row.id)
        Confirm.Others -> controller.revokeOthers()
    }
}

@Composable
private fun ReadyOtherRows(
    model: DevicesModel,
    enabled: Boolean,
    onSignOut: (DeviceRow) -> Unit,
) {
    // A divider goes before every row except the first, so three rows get two dividers.
    model.others.forEachIndexed { index, row ->
        if (index > 0) HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        // The per-row lambda is kept across recompositions and rebuilt only when onSignOut or the
        // row changes, which gives OtherRow a stable click callback.
        val signOut = remember(onSignOut, row) { { onSignOut(row) } }
        OtherRow(row = row, enabled = enabled, onSignOut = signOut)
    }
}

/**
 * Lays out the current device's badge and its three text lines, with one merged spoken description
 * over the whole row.
 */
@Composable
private fun CurrentCardContent(
    name: String,
    thisDevice: String,
    signedIn: String?,
    row: DeviceRow,
    colors: ColorScheme,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(OcDimens.screenPadding)
            // One merged description for accessibility services instead of three separate texts.
            .semantics(mergeDescendants = true) {
                // Parts are joined with ". " and a null signedIn is dropped, so a card without a
                // creation time reads only the name and the this-device label.
                contentDescription = listOfNotNull(name, thisDevice, signedIn).joinToString(". ")
            }
            .ocTestId("devices.current"),
        horizontalArrangement = Arrangement.spacedBy(OcDimens.gap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // accent true and the larger current-tile size set this device apart from the neutral,
        // smaller badges in the other rows.
        Tile(kind = deviceKind(row.platform), size = OcDimens.deviceCurrentTile, accent = true)
        Column(Modifier.weight(1f)) {
            Text(
                text = thisDevice,
                style = MaterialTheme.typography.labelMedium,
                color = colors.primary,
            )
            Text(
                text = name,
                style = MaterialTheme.typography.titleMedium,
                color = colors.onBackground,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // The signed-in line is left out entirely rather than shown empty when the creation
            // time is unknown.
            if (signedIn != null) {
                Text(
                    text = signedIn,
                    style = MaterialTheme.typography.bodyMedium,
                    color = colors.onSurfaceVariant,
                )
            }
        }
    }
}

// Accessibility descriptions for device rows, and the sign-out-all label and its description.

private fun otherRowDescription(name: String, used: String?): (androidx.compose.ui.semantics.SemanticsPropertyReceiver) -> Unit = { semantics ->
    semantics.contentDescription = listOfNotNull(name, used).joinToString(". ")
}

/**
 * Returns a semantics block that gives the label as the description and marks the node disabled,
 * matching what the disabled row control sets inline.
 */
private fun otherRowDisabledDescription(spoken: String): (androidx.compose.ui.semantics.SemanticsPropertyReceiver) -> Unit = { semantics ->
    semantics.contentDescription = spoken
    semantics.disabled()
}

/**
 * Draws the sign-out-all text in the error color and centers it within the button.
 */
@Composable
private fun signOutAllLabel(colors: ColorScheme, label: String) {
    Text(
        label,
        color = colors.error,
        modifier = Modifier.padding(OcDimens.smallGap),
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.labelLarge,
    )
}

/**
 * Builds the same description-plus-disabled semantics that the dimmed sign-out-all button sets
 * inline.
 */
private fun signOutAllDescription(label: String): (androidx.compose.ui.semantics.SemanticsPropertyReceiver) -> Unit = { semantics ->
    semantics.contentDescription = label
    semantics.disabled()
}

// Bottom sheet body: title, body text, a sign-out button and a cancel button.
@Composable
private fun ColumnScope.ConfirmSheetContent(
    colors: ColorScheme,
    title: String,
    body: String,
    onYes: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Horizontal padding comes first and bottom padding second, so the bottom inset adds to the
    // side padding rather than replacing it.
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
        // The confirm button reuses the single-device sign-out string for both kinds of sheet, and
        // its error background marks it as the destructive choice.
        val yes = ocString(OcStr.devices_sign_out)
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
        // Cancel calls onDismiss, which DevicesScreen turns into clearing the pending action, just
        // as dismissing the sheet does.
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

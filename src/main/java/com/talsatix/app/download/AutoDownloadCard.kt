package com.talsatix.app.download

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocClickable
import com.talsatix.app.theme.ocTestId
import com.talsatix.app.theme.ocToggleable
import com.talsatix.app.ui.OcBottomSheet
import com.talsatix.shared.download.AUTO_CAPS
import com.talsatix.shared.download.AUTO_COUNTS
import com.talsatix.shared.download.AutoHeld
import com.talsatix.shared.net.BackgroundNet
import com.talsatix.ui.platform.LocalOcFileSize
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/**
 * The per-show auto-download switch plus its settings: episode count, storage cap, network mode and the
 * after-listening toggle. Rows carry the `downloads.*` test ids.
 */
@Composable
fun ColumnScope.AutoDownloadCard(ui: AutoUi, actions: AutoActions) {
    // Saveable, so an open picker reopens after activity recreation.
    var sheet by rememberSaveable { mutableStateOf(Sheet.NONE) }
    val colors = MaterialTheme.colorScheme
    val fileSize = LocalOcFileSize.current
    val switchLabel = ocString(OcStr.auto_downloads_switch)
    val switchRow = Modifier
        .fillMaxWidth()
        .ocToggleable(switchLabel, ui.on) { actions.setOn(!ui.on) }
        .ocTestId("downloads.auto.switch")
        .padding(vertical = OcDimens.smallGap)
    Row(switchRow, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(OcDimens.gap)) {
        Column(Modifier.weight(1f)) {
            Text(switchLabel, color = colors.onSurfaceVariant, style = MaterialTheme.typography.bodyLarge)
            Text(ocString(OcStr.auto_downloads_switch_hint), color = colors.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        }
        // The whole row is toggleable, so the switch itself only displays the state.
        Switch(checked = ui.on, onCheckedChange = null)
    }
    // The count, cap, usage and status rows appear only while auto-download is on. The network
    // mode and after-listening rows below are always shown.
    if (ui.on) {
        ChoiceRow(ocString(OcStr.auto_downloads_count), ocString(OcStr.auto_downloads_count_value, ui.count.toString()),
            testId = "downloads.auto.count") { sheet = Sheet.COUNT }
        ChoiceRow(ocString(OcStr.auto_downloads_cap), ocString(OcStr.auto_downloads_cap_value, fileSize.format(ui.capBytes)),
            testId = "downloads.auto.cap") { sheet = Sheet.CAP }
        Text(
            ocString(OcStr.auto_downloads_usage, fileSize.format(ui.usedBytes), fileSize.format(ui.capBytes)),
            color = colors.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium,
        )
        // No line is drawn when there is no status.
        autoStatusKey(ui)?.let {
            Text(ocString(it), color = colors.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        }
    }
    ChoiceRow(ocString(OcStr.auto_downloads_net_title), ocString(netChoiceKey(ui.netMode))) { sheet = Sheet.NET }
    // This note depends on the actions object, not on ui, so it shows even while auto-download is
    // off.
    if (actions.roamingNote) {
        Text(ocString(OcStr.auto_downloads_net_ios_note), color = colors.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium)
    }
    // Read from the actions object on every recomposition rather than carried in ui.
    val afterOn = actions.afterListen()
    val afterListenLabel = ocString(OcStr.auto_downloads_after_listen)
    val afterListenRow = Modifier
        .fillMaxWidth()
        .ocToggleable(afterListenLabel, afterOn) { actions.setAfterListen(!afterOn) }
        .ocTestId("downloads.afterlisten")
        .padding(vertical = OcDimens.smallGap)
    Row(afterListenRow, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(OcDimens.gap)) {
        Column(Modifier.weight(1f)) {
            Text(afterListenLabel, color = colors.onSurfaceVariant, style = MaterialTheme.typography.bodyLarge)
            Text(ocString(OcStr.auto_downloads_after_listen_hint), color = colors.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        }
        Switch(checked = afterOn, onCheckedChange = null)
    }

    // Only one sheet is composed at a time. Picking a chip and dismissing both set the state back
    // to NONE, which unmounts the sheet.
    when (sheet) {
        Sheet.COUNT -> ChoiceSheet(ocString(OcStr.auto_downloads_count),
            autoCountChoices().map { ocString(OcStr.auto_downloads_count_value, it.toString()) },
            autoCountChoices().indexOf(ui.count), { i -> actions.setCount(autoCountChoices()[i]); sheet = Sheet.NONE },
            { sheet = Sheet.NONE })
        Sheet.CAP -> ChoiceSheet(ocString(OcStr.auto_downloads_cap),
            autoCapChoices().map { ocString(OcStr.auto_downloads_cap_value, fileSize.format(it)) },
            autoCapChoices().indexOf(ui.capBytes), { i -> actions.setCap(autoCapChoices()[i]); sheet = Sheet.NONE },
            { sheet = Sheet.NONE })
        Sheet.NET -> ChoiceSheet(ocString(OcStr.auto_downloads_net_title),
            BackgroundNet.entries.map { ocString(netChoiceKey(it)) },
            BackgroundNet.entries.indexOf(ui.netMode),
            { i -> actions.setNetMode(BackgroundNet.entries[i]); sheet = Sheet.NONE }, { sheet = Sheet.NONE })
        Sheet.NONE -> {}
    }
}

/** A title + current value row that opens a sheet — used for the pickable knobs that have no toggle semantics. */
@Composable
private fun ChoiceRow(title: String, value: String, testId: String? = null, onClick: () -> Unit) {
    val colors = MaterialTheme.colorScheme
    val rowModifier = Modifier
        .fillMaxWidth()
        // The row is named by the title; the current value is exposed as its state description.
        .ocClickable(title, Role.Button, onClick)
        .semantics(mergeDescendants = false) { stateDescription = value }
        .let { m -> if (testId != null) m.ocTestId(testId) else m }
        .padding(vertical = OcDimens.smallGap)
    Column(rowModifier) {
        Text(title, color = colors.onSurfaceVariant, style = MaterialTheme.typography.bodyLarge)
        Text(value, color = colors.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
    }
}

/** A bottom sheet of selectable chips. Mounted only while open, so its composition state is fresh. */
@Composable
private fun ChoiceSheet(title: String, labels: List<String>, selectedIndex: Int, onPick: (Int) -> Unit, onDismiss: () -> Unit) {
    OcBottomSheet(onDismissRequest = onDismiss) {
        // Scrolls so that long chip lists stay reachable inside the sheet.
        Column(Modifier.verticalScroll(rememberScrollState()).padding(horizontal = OcDimens.screenPadding).padding(bottom = OcDimens.screenPadding)) {
            Text(title, color = MaterialTheme.colorScheme.onBackground, style = MaterialTheme.typography.titleLarge)
            // FlowRow lets longer labels wrap onto further rows.
            FlowRow(
                Modifier.fillMaxWidth().padding(top = OcDimens.gap),
                horizontalArrangement = Arrangement.spacedBy(OcDimens.smallGap),
                verticalArrangement = Arrangement.spacedBy(OcDimens.smallGap),
            ) {
                labels.forEachIndexed { i, label ->
                    val colors = MaterialTheme.colorScheme
                    // A selectedIndex of -1, or one past the end, marks no chip.
                    val selected = i == selectedIndex
                    Box(
                        Modifier
                            .clip(RoundedCornerShape(OcDimens.cardCorner))
                            .background(if (selected) colors.primary else colors.surfaceVariant)
                            .ocClickable(label, Role.RadioButton) { onPick(i) }
                            // One tappable chip named by its label, marked selected when it is the current choice.
                            .semantics(mergeDescendants = false) { this.selected = selected }
                            .padding(horizontal = OcDimens.screenPadding),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(label, color = if (selected) colors.onPrimary else colors.onSurfaceVariant, style = MaterialTheme.typography.titleMedium)
                    }
                }
            }
        }
    }
}

/** Which inline sheet is open. An enum, so `rememberSaveable` needs no saver. */
private enum class Sheet { NONE, COUNT, CAP, NET }

/** The status line shown under the auto-download settings, or null when there is none. */
fun autoStatusKey(ui: AutoUi): OcStr? = when {
    // Order matters: an unmetered-network wait is reported before any hold, so a cap or space hold
    // on a metered network still shows the Wi-Fi wait when only unmetered networks are allowed. An
    // outage is shown only when nothing else applies.
    !ui.on -> null
    !ui.unmetered && ui.netMode == BackgroundNet.UNMETERED_ONLY -> OcStr.auto_downloads_waiting_wifi
    ui.held == AutoHeld.CAP -> OcStr.auto_downloads_cap_reached
    ui.held == AutoHeld.SPACE -> OcStr.auto_downloads_no_space
    ui.outage -> OcStr.auto_downloads_outage
    else -> null
}

/** The string key naming a network mode. */
fun netChoiceKey(mode: BackgroundNet): OcStr = when (mode) {
    // An exhaustive when expression, so adding a BackgroundNet entry fails to compile until it is
    // given a string here.
    BackgroundNet.UNMETERED_ONLY -> OcStr.auto_downloads_net_wifi
    BackgroundNet.ANY -> OcStr.auto_downloads_net_any
}

/**
 * The sheets index into these lists for both labels and picks, so one call must return the same
 * order as the next.
 */
fun autoCountChoices(): List<Int> = AUTO_COUNTS
fun autoCapChoices(): List<Long> = AUTO_CAPS

/** The switch exists only for a followed show. */
fun showSwitchVisible(ui: AutoUi, followed: Boolean): Boolean = followed

/** The switch reads on only when auto-download is on and [showOn] is set. */
fun showSwitchOn(ui: AutoUi, showOn: Boolean): Boolean = ui.on && showOn

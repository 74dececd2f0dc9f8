/*
 * Renders the preferences screen from the controller's model and sends every row action back to
 * the controller. PreferencesScreen chooses a body by model.phase. In READY it builds three Group
 * sections from SETTING_DEFS, each a card of SwitchRow toggles, then an optional device-alerts
 * card and the email-language row. The failed key read from controller.failed is passed to every
 * row, and only the row whose key matches shows the save-failed text; the language row matches the
 * key "language". A local flag opens LanguageSheet, whose Choice rows close the sheet before
 * calling controller.chooseLanguage, and a Reachability of DOWN dims and disables every row.
 */
package com.talsatix.app.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.style.TextOverflow
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocClickable
import com.talsatix.app.theme.ocTestId
import com.talsatix.app.theme.ocToggleable
import com.talsatix.app.ui.DetailNotice
import com.talsatix.app.ui.DetailSkeleton
import com.talsatix.app.ui.ListCard
import com.talsatix.app.ui.OcBottomSheet
import com.talsatix.shared.account.EMAIL_LANGUAGES
import com.talsatix.shared.account.PrefsPhase
import com.talsatix.shared.account.SETTING_DEFS
import com.talsatix.shared.account.SettingDef
import com.talsatix.shared.account.SettingsGroup
import com.talsatix.shared.sync.Reachability
import com.talsatix.ui.icons.OcIcon
import com.talsatix.ui.icons.ocIcon
import com.talsatix.ui.platform.ocNativeName
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString
import kotlinx.coroutines.delay

/**
 * Preferences screen. A thin caller of [PreferencesController]: loading, saving and failure
 * handling live in the controller; this file only renders the model and forwards row actions.
 *
 *  - Settings are grouped PROFILE / CARDS / ALERTS, with the "never read aloud" note between
 *    CARDS and ALERTS. Each toggle row announces as one switch (label + hint + failed state).
 *  - While offline, rows are dimmed and disabled; a failed save is marked on its row until the
 *    controller clears it after [FAILED_MS].
 *  - The email-language row opens a sheet listing "Follow site language" and each email language.
 *
 * [alertsRow] is an optional device-alerts section shown under the alerts group.
 */

// How long a failed save stays flagged, and the alpha of rows that can't be written offline.
private const val FAILED_MS = 3000L
private const val DIMMED = 0.38f

/**
 * Any key not listed here falls to the last branch and gets the station-live copy, so a key added
 * to SETTING_DEFS without its own entry shows that label and hint. "communityInvitations" is the
 * only entry with no hint, so its row shows and speaks only its label.
 */
private fun copyOf(key: String): Copy = when (key) {
    "showPosts" -> Copy(OcStr.prefs_show_posts, OcStr.prefs_show_posts_hint)
    "showListeningHistory" -> Copy(OcStr.prefs_show_history, OcStr.prefs_show_history_hint)
    "showPlaylistsPublic" -> Copy(OcStr.prefs_show_collections, OcStr.prefs_show_collections_hint)
    "showPodcasts" -> Copy(OcStr.prefs_show_podcasts, OcStr.prefs_show_podcasts_hint)
    "showAudiobooks" -> Copy(OcStr.prefs_show_audiobooks, OcStr.prefs_show_audiobooks_hint)
    "showStats" -> Copy(OcStr.prefs_show_stats, OcStr.prefs_show_stats_hint)
    "showBadges" -> Copy(OcStr.prefs_show_badges, OcStr.prefs_show_badges_hint)
    "showHeatmap" -> Copy(OcStr.prefs_show_heatmap, OcStr.prefs_show_heatmap_hint)
    "showActivity" -> Copy(OcStr.prefs_show_activity, OcStr.prefs_show_activity_hint)
    "profilePublic" -> Copy(OcStr.prefs_profile_public, OcStr.prefs_profile_public_hint)
    "searchIndexed" -> Copy(OcStr.prefs_search_indexed, OcStr.prefs_search_indexed_hint)
    "showFollows" -> Copy(OcStr.prefs_show_follows, OcStr.prefs_show_follows_hint)
    "allowFollows" -> Copy(OcStr.prefs_allow_follows, OcStr.prefs_allow_follows_hint)
    "communityInvitations" -> Copy(OcStr.prefs_community, null)
    "showAbout" -> Copy(OcStr.prefs_show_about, OcStr.prefs_show_about_hint)
    else -> Copy(OcStr.prefs_station_live, OcStr.prefs_station_live_hint)
}

/** A language's native name via the platform. */
private fun nativeName(code: String): String = ocNativeName(code)

/**
 * When alertsRow is null, both the device-alerts heading and its card are left out.
 */
@Composable
fun PreferencesScreen(
    controller: PreferencesController,
    reachability: Reachability,
    modifier: Modifier = Modifier,
    /** Optional device-alerts section shown under the alerts group. */
    alertsRow: (@Composable () -> Unit)? = null,
) {
    // Keyed on Unit, so open() runs once when the screen enters composition and not on
    // recomposition; the retry actions call open again directly.
    LaunchedEffect(Unit) { controller.open() }
    val failed = controller.failed
    // Keyed on the failed key. Each new non-null value restarts the effect and cancels any pending
    // delay, so a later failure gets its own full FAILED_MS. For example, "showStats" fails at 0
    // ms and is cleared at 3000 ms unless another key fails first. If the same key fails again
    // while it is still set, the key is unchanged, so the timer is not restarted. When failed
    // becomes null, the effect restarts and does nothing.
    LaunchedEffect(failed) {
        if (failed != null) {
            controller.failedShown()
            delay(FAILED_MS)
            controller.clearFailed()
        }
    }

    val model = controller.model
    // Every Reachability value other than DOWN counts as online, so the rows stay enabled in those
    // states.
    val online = reachability != Reachability.DOWN // writes blocked while DOWN
    // The sheet's open flag lives here and not in the controller, so remember keeps it across
    // recomposition, but it resets to closed if the screen leaves composition.
    var languageOpen by remember { mutableStateOf(false) }

    Box(modifier = modifier.fillMaxSize().ocTestId("prefs.root")) {
        // ERROR and OFFLINE share the "prefs.error" tag and the "prefs.retry" action, which calls
        // open again; they differ only in their message. UNAVAILABLE offers no retry.
        when (model.phase) {
            PrefsPhase.LOADING -> DetailSkeleton(Modifier.ocTestId("prefs.loading"))
            PrefsPhase.ERROR -> Box(Modifier.ocTestId("prefs.error")) {
                DetailNotice(null, body = ocString(OcStr.prefs_error),
                    retry = controller::open, retryId = "prefs.retry")
            }
            PrefsPhase.OFFLINE -> Box(Modifier.ocTestId("prefs.error")) {
                DetailNotice(null, body = ocString(OcStr.prefs_offline),
                    retry = controller::open, retryId = "prefs.retry")
            }
            PrefsPhase.UNAVAILABLE -> Column(
                Modifier.fillMaxWidth().padding(OcDimens.screenPadding).ocTestId("prefs.unavailable")
            ) { SiteNotice(null, ocString(OcStr.prefs_unavailable)) }

            PrefsPhase.READY -> Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                    .padding(OcDimens.screenPadding),
                verticalArrangement = Arrangement.spacedBy(OcDimens.gap),
            ) {
                // The offline note shows only in READY; the rows below it are still drawn, dimmed
                // and disabled.
                if (!online) {
                    Text(ocString(OcStr.prefs_offline_action), color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium)
                }

                // The order of these calls sets the on-screen order of the groups. Each call reads
                // the same failed key, so at most one row across all groups is marked failed.
                Group(OcStr.prefs_group_profile, SettingsGroup.PROFILE, controller, online, failed)
                Group(OcStr.prefs_group_cards, SettingsGroup.CARDS, controller, online, failed)

                // "Never read aloud" microcopy sits between CARDS and ALERTS.
                Text(ocString(OcStr.prefs_never_note), modifier = Modifier.padding(horizontal = OcDimens.smallGap),
                    color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)

                Group(OcStr.prefs_group_alerts, SettingsGroup.ALERTS, controller, online, failed)
                if (alertsRow != null) {
                    Text(ocString(OcStr.alerts_device_group), modifier = Modifier
                        .padding(horizontal = OcDimens.smallGap).ocTestId("alerts.group"),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelLarge)
                    ListCard { alertsRow() }
                }

                // The language row appears only when model.language is non-null. A null preferred
                // means the site language is followed, so the row shows that copy instead of a
                // native name.
                model.language?.let { lang ->
                    val shown = lang.preferred?.let(::nativeName) ?: ocString(OcStr.prefs_follow_site)
                    ListCard {
                        LanguageRow(value = shown, enabled = online, failed = failed == "language",
                            onClick = { languageOpen = true })
                    }
                }
            }
        }
    }

    // The sheet is drawn outside the phase switch. It receives model.language?.preferred, which is
    // null both when the site language is followed and when there is no language model, so "Follow
    // site language" is marked selected in either case.
    if (languageOpen) {
        LanguageSheet(chosen = model.language?.preferred, onChoose = { controller.chooseLanguage(it) },
            onDismiss = { languageOpen = false })
    }
}

// ---- The toggle groups -----------------------------------------------------------------

@Composable
private fun Group(title: OcStr, group: SettingsGroup, controller: PreferencesController, online: Boolean, failed: String?) {
    // The group title is plain text outside the card, so it is not merged into any row's
    // announcement.
    Text(ocString(title), modifier = Modifier.padding(horizontal = OcDimens.smallGap),
        color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelLarge)
    ListCard {
        // Rows keep the order of SETTING_DEFS within the group, and dividers go only between rows,
        // never above the first. A group with no defs still draws its title and an empty card.
        SETTING_DEFS.filter { it.group == group }.forEachIndexed { index, def ->
            if (index > 0) HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            // The shown state comes from model.value(def), and a toggle sends only the def to the
            // controller. The row does not flip its own state, so it changes only when the model
            // changes.
            SwitchRow(def = def, on = controller.model.value(def), enabled = online,
                failed = failed == def.key, onToggle = { controller.toggle(def) })
        }
    }
}

/** One preference toggle showing the current state and forwarding toggles to the controller;
 *  the row announces as one sentence. */
@Composable
private fun SwitchRow(def: SettingDef, on: Boolean, enabled: Boolean, failed: Boolean, onToggle: () -> Unit) {
    val colorScheme = MaterialTheme.colorScheme
    val copy = copyOf(def.key)
    val label = ocString(copy.label)
    val hint = copy.hint?.let { ocString(it) }
    val saveFailed = ocString(OcStr.prefs_save_failed)
    // Nulls are dropped before joining with ". ", so a row with no hint that has failed speaks the
    // label and the failure text only. The failure text is added only while failed is true.
    val spoken = listOfNotNull(label, hint, saveFailed.takeIf { failed }).joinToString(". ")
    // Both branches merge the row into one node. The enabled branch gets an operable toggle from
    // ocToggleable. The disabled branch sets the switch role, the toggle state and disabled()
    // itself, so a screen reader still reads the current on/off value.
    val gated = Modifier.fillMaxWidth().heightIn(min = OcDimens.nowMenuRow).let { base ->
        if (enabled) base.ocToggleable(spoken, on, onToggle)
        else base.alpha(DIMMED) // dimmed but still announced; no operable toggle
            .semantics(mergeDescendants = true) {
                contentDescription = spoken
                role = Role.Switch
                toggleableState = ToggleableState(on)
                disabled()
            }
    }
    // The padding comes after the gated modifier, so the touch target and the semantics node cover
    // the padded area as well as the content.
    Row(
        modifier = gated.then(Modifier.ocTestId("prefs.switch.${def.key}"))
            .padding(horizontal = OcDimens.screenPadding, vertical = OcDimens.prefRowPadding),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(OcDimens.gap),
    ) {
        Column(Modifier.weight(1f)) {
            Text(label, color = colorScheme.onBackground, style = MaterialTheme.typography.bodyLarge)
            // While failed is true, the failure text replaces the hint. The hint returns once the
            // controller clears the failed key.
            if (failed) {
                Text(saveFailed, modifier = Modifier.ocTestId("prefs.failed"), color = colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium)
            } else if (hint != null) {
                Text(hint, color = colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            }
        }
        // The switch is decorative here — the whole row owns the semantics.
        Switch(checked = on, onCheckedChange = null, enabled = enabled)
    }
}

// ---- Email language --------------------------------------------------------------------

@Composable
private fun LanguageRow(value: String, enabled: Boolean, failed: Boolean, onClick: () -> Unit) {
    val colorScheme = MaterialTheme.colorScheme
    val label = ocString(OcStr.prefs_email_language)
    val hint = ocString(OcStr.prefs_email_language_hint)
    val saveFailed = ocString(OcStr.prefs_save_failed)
    // The announcement is the label, the current value and the hint. Unlike SwitchRow, the failure
    // text is not part of the spoken string.
    val spoken = listOf(label, value, hint).joinToString(". ")
    // Enabled, the row is a Button-role clickable that opens the sheet. Disabled, it is dimmed,
    // merged and marked disabled, with no role.
    val gated = Modifier.fillMaxWidth().heightIn(min = OcDimens.nowMenuRow).ocTestId("prefs.language").let { base ->
        if (enabled) base.ocClickable(spoken, Role.Button, onClick) else base.alpha(DIMMED)
            .semantics(mergeDescendants = true) { contentDescription = spoken; disabled() }
    }
    Row(
        modifier = gated
            .padding(horizontal = OcDimens.screenPadding, vertical = OcDimens.prefRowPadding),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(OcDimens.gap),
    ) {
        Column(Modifier.weight(1f)) {
            Text(label, color = colorScheme.onBackground, style = MaterialTheme.typography.bodyLarge)
            if (failed) {
                Text(saveFailed, modifier = Modifier.ocTestId("prefs.failed"), color = colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium)
            } else {
                Text(hint, color = colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            }
        }
        // With fill = false, a short value takes only its own width, and a long one is capped at
        // its weight share beside the label column's 1f. A long value wraps to two lines and then
        // ends in an ellipsis.
        Text(value, modifier = Modifier.weight(0.6f, fill = false), color = colorScheme.onSurfaceVariant,
            overflow = TextOverflow.Ellipsis, maxLines = 2,
            style = MaterialTheme.typography.bodyMedium)
        Icon(painter = ocIcon(OcIcon.chevron), contentDescription = null,
            modifier = Modifier.size(OcDimens.icon), tint = colorScheme.onSurfaceVariant)
    }
}

@Composable
private fun LanguageSheet(chosen: String?, onChoose: (String?) -> Unit, onDismiss: () -> Unit) {
    val title = ocString(OcStr.prefs_email_language)
    OcBottomSheet(onDismissRequest = onDismiss, title = title) {
        Column(Modifier.verticalScroll(rememberScrollState()).padding(bottom = OcDimens.screenPadding)) {
            Text(title, modifier = Modifier.padding(horizontal = OcDimens.screenPadding, vertical = OcDimens.smallGap),
                color = MaterialTheme.colorScheme.onBackground, style = MaterialTheme.typography.titleLarge)
            // The site-language default (null) first, then each email language by its native name.
            Choice(ocString(OcStr.prefs_follow_site), selected = chosen == null,
                id = "prefs.language.site") { onDismiss(); onChoose(null) }
            // Every choice calls onDismiss before onChoose, so the sheet's flag is already false
            // when the controller is asked to save. The site option passes null, and each language
            // option passes its code.
            EMAIL_LANGUAGES.forEach { code ->
                Choice(nativeName(code), selected = chosen == code,
                    id = "prefs.language.option.$code") { onDismiss(); onChoose(code) }
            }
        }
    }
}

/**
 * Each option is a RadioButton-role clickable. Its selected semantics come from the caller's
 * comparison with the chosen code, so exactly one option is selected for any chosen value.
 */
@Composable
private fun Choice(label: String, selected: Boolean, id: String, onClick: () -> Unit) {
    val colorScheme = MaterialTheme.colorScheme
    Row(
        Modifier.fillMaxWidth().heightIn(min = OcDimens.nowMenuRow)
            .ocClickable(label, Role.RadioButton, onClick).semantics { this.selected = selected }.ocTestId(id)
            .padding(horizontal = OcDimens.screenPadding, vertical = OcDimens.smallGap),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(OcDimens.gap),
    ) {
        Text(label, modifier = Modifier.weight(1f), color = colorScheme.onBackground,
            style = MaterialTheme.typography.titleMedium)
        // The check icon has no content description because the selected state is already
        // announced through the row's semantics.
        if (selected) Icon(painter = ocIcon(OcIcon.check_filled), contentDescription = null,
            modifier = Modifier.size(OcDimens.icon), tint = colorScheme.primary)
    }
}

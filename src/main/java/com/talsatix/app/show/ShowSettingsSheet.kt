/*
 * Renders a per-show settings bottom sheet in which each preference is a label/value row, and
 * tapping a row reveals a chip row of choices beneath it. A single `open` state records which row
 * is expanded, so at most one chip row shows at a time. The current prefs come from
 * `store.current(podcastId)` on each composition, and every chip tap writes a modified copy back
 * with `store.set`. Some rows appear only under conditions. New episodes needs a callback, and the
 * auto-switch slot needs a followed show. Trim silence, even volume and clear voice depend on the
 * `AdvancedCaps` flags. The private helpers share the row, chip-wrapping and three-state chip
 * layouts.
 */
package com.talsatix.app.show

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role

import com.talsatix.app.playback.AdvancedCaps
import com.talsatix.app.player.Chip
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocClickable
import com.talsatix.app.ui.OcBottomSheet
import com.talsatix.shared.player.SPEED_STEPS
import com.talsatix.shared.player.speedText
import com.talsatix.shared.show.NewEpisodes
import com.talsatix.shared.show.SKIP_END_CHOICES
import com.talsatix.shared.show.SKIP_INTRO_CHOICES
import com.talsatix.shared.show.ShowPrefs
import com.talsatix.ui.strings.OcPlural
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocPlural
import com.talsatix.ui.strings.ocString

import kotlin.math.abs

/**
 * Per-show settings sheet: a scrollable stack of tappable value rows,
 * each expanding a chip row inline. [onNewEpisodes] enables the New
 * episodes row; [advanced] hides rows the caps gate switched off.
 */
@Composable
@Suppress("LongMethod", "CyclomaticComplexMethod")
fun ShowSettingsSheet(
    podcastId: String,
    store: ShowPrefsStore,
    followed: Boolean,
    onNewEpisodes: ((old: NewEpisodes, new: NewEpisodes) -> Unit)?,
    autoSwitch: (@Composable () -> Unit)?,
    footer: OcStr,
    onDismiss: () -> Unit,
    advanced: AdvancedCaps? = null,
) {
    // Keyed on `podcastId`, so the load runs when the sheet first composes and again if the id
    // changes, but not on ordinary recompositions; the completion callback is left empty.
    LaunchedEffect(podcastId) { store.load(podcastId) { } }
    // Read fresh on every composition, so each chip's selected state and each row's value reflect
    // whatever `store.current` returns at that moment.
    val prefs = store.current(podcastId)
    // Tracks the single expanded row; null means all rows are collapsed.
    var open by remember { mutableStateOf<Open?>(null) }

    // The three tokens are resolved once here, so `triLabel` (not composable) and `TriChips` can
    // share the same strings.
    val offToken = ocString(OcStr.show_set_off)
    val appToken = ocString(OcStr.show_set_app_setting)
    val onToken = ocString(OcStr.show_set_on)
    // Maps the three-state override: null defers to the app-wide setting, and true or false forces
    // the show's own value.
    fun triLabel(v: Boolean?) = when (v) {
        null -> appToken
        true -> onToken
        false -> offToken
    }
    @Composable
    fun newEpLabel(v: NewEpisodes) = when (v) {
        NewEpisodes.OFF -> ocString(OcStr.show_set_new_value_off)
        NewEpisodes.TOP -> ocString(OcStr.show_set_new_value_top)
        NewEpisodes.LIBRARY -> ocString(OcStr.show_set_new_value_library)
    }
    @Composable
    fun newEpChipLabel(v: NewEpisodes) = when (v) {
        NewEpisodes.OFF -> ocString(OcStr.show_set_new_chip_off)
        NewEpisodes.TOP -> ocString(OcStr.show_set_new_chip_top)
        NewEpisodes.LIBRARY -> ocString(OcStr.show_set_new_chip_library)
    }
    // Examples: 0 or -5 gives the off token; 90 stays "90 seconds" because it is under 120; 240
    // gives 4 minutes; 150 stays seconds because 150 % 60 is 30.
    @Composable
    fun secondsLabel(s: Int): String = when {
        // Disabled is off (token), whatever number rides along.
        s <= 0 -> ocString(OcStr.show_set_off)
        // A round minutes figure reads cleaner than 240s.
        s >= 120 && s % 60 == 0 -> {
            // Integer division is exact here because the branch only admits multiples of 60.
            val min = s / 60
            ocPlural(OcPlural.show_set_minutes, min, min)
        }
        else -> ocPlural(OcPlural.show_set_seconds, s, s)
    }

    // Every row below sits in one scrolling column, so long chip rows or many enabled rows do not
    // push the footer off-screen.
    OcBottomSheet(onDismiss) {
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .padding(bottom = OcDimens.screenPadding),
            verticalArrangement = Arrangement.spacedBy(OcDimens.smallGap),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                ocString(OcStr.show_page_settings),
                color = MaterialTheme.colorScheme.onBackground,
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.padding(horizontal = OcDimens.screenPadding),
            )
            // The auto-switch content is only composed for followed shows; when it is null nothing
            // is drawn.
            if (followed) {
                autoSwitch?.invoke()
            }
            // The whole New episodes block, including the follow hint, appears only when the
            // caller passes a callback.
            if (onNewEpisodes != null) {
                // A non-follow hint explains that the choice only applies
                // once the show is followed.
                val label = ocString(OcStr.show_set_new_episodes)
                SettingRow(
                    label, newEpLabel(prefs.newEpisodes), open == Open.NEW,
                ) {
                    // Tapping the open row collapses it, and tapping any other row moves the
                    // expansion there.
                    open = toggle(open, Open.NEW)
                }
                if (open == Open.NEW) {
                    Chips {
                        // `old` is captured before any chip is tapped, so the callback receives
                        // the value the sheet was showing, not one already changed by `store.set`.
                        val old = prefs.newEpisodes
                        NewEpisodes.entries.forEach { v ->
                            Chip(newEpChipLabel(v), prefs.newEpisodes == v) {
                                // Re-tapping the selected value is a no-op, so neither the
                                // callback nor the store sees a change that did not happen. When
                                // the value does change, the callback runs before the new prefs
                                // are stored.
                                if (v != old) {
                                    onNewEpisodes(old, v)
                                    store.set(podcastId, prefs.copy(newEpisodes = v))
                                }
                            }
                        }
                    }
                }
                if (!followed) {
                    Text(
                        ocString(OcStr.show_set_new_follow_hint),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.padding(horizontal = OcDimens.screenPadding),
                    )
                }
            }
            val introLabel = ocString(OcStr.show_set_skip_intro)
            SettingRow(
                introLabel, secondsLabel(prefs.skipIntroS), open == Open.INTRO,
            ) {
                open = toggle(open, Open.INTRO)
            }
            if (open == Open.INTRO) {
                Chips {
                    SKIP_INTRO_CHOICES.forEach { s ->
                        Chip(secondsLabel(s), prefs.skipIntroS == s) {
                            // Unlike New episodes, tapping the already-selected value still calls
                            // `store.set` with an unchanged copy.
                            store.set(podcastId, prefs.copy(skipIntroS = s))
                        }
                    }
                }
            }
            val endLabel = ocString(OcStr.show_set_skip_ending)
            SettingRow(
                endLabel, secondsLabel(prefs.skipEndS), open == Open.END,
            ) {
                open = toggle(open, Open.END)
            }
            if (open == Open.END) {
                Chips {
                    SKIP_END_CHOICES.forEach { s ->
                        Chip(secondsLabel(s), prefs.skipEndS == s) {
                            store.set(podcastId, prefs.copy(skipEndS = s))
                        }
                    }
                }
            }
            // Without a per-show speed the row shows the app speed label.
            val speed = prefs.speed
            val speedLabel = ocString(OcStr.show_set_speed)
            // The value text switches between the app-speed wording and the formatted override, so
            // null and a set speed never share a label.
            val speedValue = if (speed == null) {
                ocString(OcStr.show_set_app_speed_row)
            } else {
                ocString(OcStr.player_speed_value, speedText(speed))
            }
            SettingRow(speedLabel, speedValue, open == Open.SPEED) {
                open = toggle(open, Open.SPEED)
            }
            if (open == Open.SPEED) {
                Chips {
                    // Clearing the override falls back to the app speed.
                    Chip(ocString(OcStr.show_set_app_speed_chip), speed == null) {
                        store.set(podcastId, prefs.copy(speed = null))
                    }
                    // Each step's chip is highlighted only when an override exists; with a null
                    // speed only the app-speed chip above is selected.
                    SPEED_STEPS.forEach { v ->
                        Chip(
                            ocString(OcStr.player_speed_value, speedText(v)),
                            // Tolerance match: the pref rides a Float
                            // and may not equal the step bit-for-bit.
                            speed != null && abs(speed - v) < 0.001f,
                        ) {
                            store.set(podcastId, prefs.copy(speed = v))
                        }
                    }
                }
            }
            // Trim silence shows when no caps are given or the caps allow it, so it is visible by
            // default.
            if (advanced == null || advanced.trimSilence) {
                val trimLabel = ocString(OcStr.show_set_trim)
                SettingRow(
                    trimLabel,
                    triLabel(prefs.trimSilence), open == Open.TRIM,
                ) {
                    open = toggle(open, Open.TRIM)
                }
                if (open == Open.TRIM) {
                    TriChips(
                        prefs.trimSilence, appToken, onToken, offToken,
                    ) { v ->
                        store.set(podcastId, prefs.copy(trimSilence = v))
                    }
                }
            }
            // Voice boost has no caps check and is always listed.
            val boostLabel = ocString(OcStr.show_set_boost)
            SettingRow(
                boostLabel,
                triLabel(prefs.voiceBoost), open == Open.BOOST,
            ) {
                open = toggle(open, Open.BOOST)
            }
            if (open == Open.BOOST) {
                TriChips(
                    prefs.voiceBoost, appToken, onToken, offToken,
                ) { v ->
                    store.set(podcastId, prefs.copy(voiceBoost = v))
                }
            }
            // Unlike trim silence, even volume needs a non-null `advanced` with the flag set, so
            // it is hidden when `advanced` is null.
            if (advanced?.evenVolume == true) {
                val evenLabel = ocString(OcStr.show_set_even)
                SettingRow(
                    evenLabel,
                    triLabel(prefs.evenVolume), open == Open.EVEN,
                ) {
                    open = toggle(open, Open.EVEN)
                }
                if (open == Open.EVEN) {
                    TriChips(
                        prefs.evenVolume, appToken, onToken, offToken,
                    ) { v ->
                        store.set(podcastId, prefs.copy(evenVolume = v))
                    }
                }
            }
            // Same gating as even volume: hidden unless `advanced` is given and `clearVoice` is
            // true.
            if (advanced?.clearVoice == true) {
                val clearLabel = ocString(OcStr.show_set_clear)
                SettingRow(
                    clearLabel,
                    triLabel(prefs.clearVoice), open == Open.CLEAR,
                ) {
                    open = toggle(open, Open.CLEAR)
                }
                if (open == Open.CLEAR) {
                    TriChips(
                        prefs.clearVoice, appToken, onToken, offToken,
                    ) { v ->
                        store.set(podcastId, prefs.copy(clearVoice = v))
                    }
                }
            }
            // The footer text is resolved from the caller's `OcStr`, and it always closes the
            // sheet after every row that was enabled.
            Text(
                ocString(footer),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(
                    horizontal = OcDimens.screenPadding, vertical = OcDimens.gap,
                ),
            )
        }
    }
}

/**
 * Examples: with INTRO open, tapping INTRO gives null and collapses it; tapping END gives END,
 * which opens END and closes INTRO.
 */
private fun toggle(current: Open?, row: Open): Open? = if (current == row) null else row

@Composable
private fun SettingRow(
    label: String,
    value: String,
    @Suppress("UNUSED_PARAMETER") expanded: Boolean,
    onClick: () -> Unit,
) {
    val onSurface = MaterialTheme.colorScheme.onBackground
    val onMuted = MaterialTheme.colorScheme.onSurfaceVariant
    // Label and value are read out as one accessibility description.
    val rowDesc = ocString(OcStr.show_set_row_desc, label, value)
    // The whole row is the click target, with a single combined description and a button role, so
    // assistive tech treats it as one control.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .ocClickable(rowDesc, Role.Button, onClick)
            .padding(horizontal = OcDimens.screenPadding),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(OcDimens.gap),
    ) {
        // The weight lets the label take the leftover width, which pushes the value text to the
        // row's end edge.
        Text(
            label,
            color = onSurface,
            style = MaterialTheme.typography.titleSmall,
            modifier = Modifier.weight(1f),
        )
        Text(
            value,
            color = onMuted,
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}

/**
 * All expanded choice lists go through this wrapper, so chip spacing and side padding match the
 * setting rows above them.
 */
@Composable
private fun Chips(content: @Composable () -> Unit) {
    // FlowRow wraps chips onto further lines when they don't fit.
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(OcDimens.smallGap),
        verticalArrangement = Arrangement.spacedBy(OcDimens.smallGap),
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = OcDimens.screenPadding),
    ) { content() }
}

/** The shared app-setting → on → off triplet for the playback toggles. */
@Composable
private fun TriChips(
    value: Boolean?,
    appToken: String,
    onToken: String,
    offToken: String,
    set: (Boolean?) -> Unit,
) {
    // Chip order is fixed as app setting, on, off, and exactly one chip is selected for any value,
    // because null, true and false each match one chip.
    Chips {
        Chip(appToken, value == null) { set(null) }
        Chip(onToken, value == true) { set(true) }
        Chip(offToken, value == false) { set(false) }
    }
}

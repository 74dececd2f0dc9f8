/*
 * Builds the sound settings bottom sheet. soundSections turns the now-playing state, whether a
 * SoundController exists and its AdvancedCaps into six visibility flags. SoundSheet reads those
 * flags to lay out the speed chips and switch rows. Each switch calls a controller setter with the
 * negation of the matching flag in sound.global. Speed changes go out through onSpeed instead of
 * the controller, and the controller is asked to load when the sheet enters composition.
 */
package com.talsatix.app.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.talsatix.app.playback.AdvancedCaps
import com.talsatix.app.playback.SoundController
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocToggleable
import com.talsatix.app.ui.OcBottomSheet
import com.talsatix.shared.catalog.hoursMinutes
import com.talsatix.shared.player.NowState
import com.talsatix.shared.player.speedText
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString
import kotlin.math.abs

/**
 * Sound sheet — the speed chips, trim silence and voice boost, then the advanced effects
 * the player supports. Voice Boost stays shown but disabled when it is unavailable on the
 * device.
 */
@Composable
fun SoundSheet(
    now: NowState?,
    sound: SoundController?,
    onSpeed: (Float) -> Unit,
    onDismiss: () -> Unit,
) {
    // Recomputed on every recomposition. Effects count as available only when a controller was
    // passed, so a null sound hides every effect row.
    val sections = soundSections(now, sound != null, sound?.advanced)
    // The Unit key runs this once per entry into composition, not on recomposition. With a null
    // controller the safe call skips loading.
    LaunchedEffect(Unit) { sound?.load() }
    OcBottomSheet(onDismiss) {
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .padding(horizontal = OcDimens.screenPadding)
                .padding(bottom = OcDimens.screenPadding),
        ) {
            Text(
                ocString(OcStr.sound_title),
                color = MaterialTheme.colorScheme.onBackground,
                style = MaterialTheme.typography.titleLarge,
            )

            // The now check is needed as well as the flag, because the chips read now.speed.
            if (sections.speed && now != null) {
                SectionHeading(ocString(OcStr.sound_speed))
                FlowRow(
                    modifier = Modifier.fillMaxWidth().padding(top = OcDimens.smallGap),
                    horizontalArrangement = Arrangement.spacedBy(OcDimens.smallGap),
                    verticalArrangement = Arrangement.spacedBy(OcDimens.smallGap),
                ) {
                    // A chip is marked current when the playing speed is within 0.001 of its step,
                    // which tolerates float rounding. For example, a speed of 1.2499 against a
                    // step of 1.25 differs by 0.0001 and still highlights that chip.
                    speedChips.forEach { step ->
                        Chip(
                            label = ocString(OcStr.player_speed_value, speedText(step)),
                            current = abs(now.speed - step) < 0.001f,
                            onClick = { onSpeed(step) },
                        )
                    }
                }
            }

            // The sound null check repeats what the flag already implies, but it gives the smart
            // cast the lambdas below rely on.
            if (sections.trimSilence && sound != null) {
                SwitchRow(
                    title = ocString(OcStr.sound_trim_silence),
                    hint = ocString(OcStr.sound_trim_silence_hint),
                    on = sound.global.trimOn,
                    enabled = true,
                    onToggle = { sound.setTrimSilence(!sound.global.trimOn) },
                )
            }

            val saved = sound?.savedMs
            // The saved-time line appears only together with the trim-silence section and a
            // non-null savedMs. The value is divided by 1000 before hoursMinutes, and the
            // minutes-only string is used whenever the hour part is zero.
            if (sections.trimSilence && saved != null) {
                val hm = hoursMinutes(saved / 1000)
                val span = if (hm.h > 0) {
                    ocString(OcStr.book_hours_minutes, hm.h.toString(), hm.m.toString())
                } else {
                    ocString(OcStr.book_minutes, hm.m.toString())
                }
                Text(
                    ocString(OcStr.sound_time_saved, span),
                    modifier = Modifier.padding(bottom = OcDimens.smallGap),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }

            // Voice Boost ignores live state and caps. When it is unavailable, the switch is
            // forced off even if the global flag is on, and the row is disabled so taps do
            // nothing.
            if (sections.voiceBoost && sound != null) {
                val available = sound.boostAvailable
                SwitchRow(
                    title = ocString(OcStr.sound_voice_boost),
                    hint = ocString(
                        if (available) OcStr.sound_voice_boost_hint else OcStr.sound_boost_unavailable,
                    ),
                    on = available && sound.global.boostOn,
                    enabled = available,
                    onToggle = { sound.setVoiceBoost(!sound.global.boostOn) },
                )
            }

            // Advanced effects, each shown only where the player supports it.
            if (sound != null && (sections.evenVolume || sections.clearVoice || sections.mono)) {
                // The heading is drawn only when at least one advanced row follows it.
                SectionHeading(ocString(OcStr.sound_advanced))
                if (sections.evenVolume) {
                    SwitchRow(
                        title = ocString(OcStr.sound_even_volume),
                        hint = ocString(OcStr.sound_even_volume_hint),
                        on = sound.global.evenOn,
                        enabled = true,
                        onToggle = { sound.setEvenVolume(!sound.global.evenOn) },
                    )
                }
                if (sections.clearVoice) {
                    SwitchRow(
                        title = ocString(OcStr.sound_clear_voice),
                        hint = ocString(OcStr.sound_clear_voice_hint),
                        on = sound.global.clearOn,
                        enabled = true,
                        onToggle = { sound.setClearVoice(!sound.global.clearOn) },
                    )
                }
                if (sections.mono) {
                    SwitchRow(
                        title = ocString(OcStr.sound_mono),
                        hint = ocString(OcStr.sound_mono_hint),
                        on = sound.global.monoOn,
                        enabled = true,
                        onToggle = { sound.setMono(!sound.global.monoOn) },
                    )
                }
            }
        }
    }
}

@Composable
private fun SectionHeading(text: String) {
    Text(
        text,
        modifier = Modifier.padding(top = OcDimens.screenPadding),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.titleSmall,
    )
}

/**
 * Makes the whole row the toggle target through ocToggleable, labelled with the title. The enabled
 * guard inside the click lambda is what blocks toggling. The title dims when the row is disabled.
 */
@Composable
private fun SwitchRow(
    title: String,
    hint: String,
    on: Boolean,
    enabled: Boolean,
    onToggle: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = OcDimens.smallGap)
            .ocToggleable(title, on) { if (enabled) onToggle() }
            .padding(vertical = OcDimens.smallGap),
        horizontalArrangement = Arrangement.spacedBy(OcDimens.gap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                title,
                color = if (enabled) colors.onBackground else colors.onSurfaceVariant,
                style = MaterialTheme.typography.titleSmall,
            )
            Text(
                hint,
                color = colors.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // A null onCheckedChange leaves the Switch as a display of state only, so one row tap
        // toggles it rather than two overlapping click targets.
        Switch(checked = on, onCheckedChange = null, enabled = enabled)
    }
}

/**
 * Visibility flags for each sheet section, as produced by soundSections and read by SoundSheet.
 */
data class SoundSections(
    val speed: Boolean,
    val trimSilence: Boolean,
    val voiceBoost: Boolean,
    val evenVolume: Boolean,
    val clearVoice: Boolean,
    val mono: Boolean,
)

/**
 * Which sections of the sound sheet to show. The effects are off when [effects] is false
 * and, apart from mono where the player allows it live, on live streams; the advanced
 * ones also need [caps] to report support.
 */
fun soundSections(
    now: NowState?,
    effects: Boolean = true,
    caps: AdvancedCaps? = null,
): SoundSections {
    /**
     * A missing now or kind counts as not live.
     */
    val live = now?.kind?.isLive ?: false
    /**
     * Trim silence uses != false, so null caps (the default) still shows it and only an explicit
     * false hides it. The advanced flags use == true, so they need caps present and reporting
     * support. In the mono line, caps is non-null by the time monoLive is read. For example, a
     * live stream with mono true and monoLive false gives mono false, while a non-live one gives
     * true.
     */
    return SoundSections(
        speed = speedSheetOpen(now),
        trimSilence = effects && !live && caps?.trimSilence != false,
        voiceBoost = effects,
        evenVolume = effects && !live && caps?.evenVolume == true,
        clearVoice = effects && !live && caps?.clearVoice == true,
        mono = effects && caps?.mono == true && (!live || caps.monoLive),
    )
}

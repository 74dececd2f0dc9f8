package com.talsatix.app.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.talsatix.app.playback.SleepController
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocClickable
import com.talsatix.app.ui.OcBottomSheet
import com.talsatix.shared.player.NowState
import com.talsatix.shared.player.SleepMode
import com.talsatix.shared.player.sleepEndAllowed
import com.talsatix.shared.player.sleepRemainingMinutes
import com.talsatix.shared.player.usableChapters
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

import kotlinx.coroutines.delay

/**
 * The options the sleep picker offers: every preset except the end options, then
 * "End of this episode" when [sleepEndAllowed] permits it, and "End of this chapter"
 * for non-live items that have chapters.
 */
fun sleepChoices(
    live: Boolean,
    hasDuration: Boolean,
    hasChapters: Boolean = false,
): List<SleepChoice> =
    buildList {
        // End options are removed here so they can be appended conditionally after the presets.
        // The presets keep their enum declaration order.
        addAll(SleepChoice.entries.filter { it != SleepChoice.END && it != SleepChoice.END_CHAPTER })
        if (sleepEndAllowed(live, hasDuration)) {
            add(SleepChoice.END)
        }
        // The chapter option depends only on liveness and chapters, not on a known duration.
        if (!live && hasChapters) {
            add(SleepChoice.END_CHAPTER)
        }
    }

/**
 * The live value text for the "Sleep timer" row: remaining-time math lives in shared
 * `sleepRemainingMinutes`; this only formats it for the actual mode, ticking
 * every 30 seconds while a timed countdown runs.
 */
@Composable
fun sleepValueText(sleep: SleepController): String {
    val mode = sleep.mode
    // Reading tick in the Timed branch is what makes each refresh recompose the row.
    var tick by remember { mutableLongStateOf(sleep.nowMs()) }
    // Keyed on mode, so arming, changing or cancelling the timer restarts the effect and refreshes
    // tick at once instead of waiting up to 30 seconds. The captured mode never changes inside the
    // effect, so the loop only ends when the effect is cancelled.
    LaunchedEffect(mode) {
        tick = sleep.nowMs()
        while (mode is SleepMode.Timed) {
            delay(SLEEP_ROW_REFRESH_MS)
            tick = sleep.nowMs()
        }
    }
    return when (mode) {
        SleepMode.Off -> ocString(OcStr.player_sleep_off)
        SleepMode.EndOfItem -> ocString(OcStr.player_sleep_end)
        is SleepMode.EndOfChapter -> ocString(OcStr.player_sleep_end_chapter)
        is SleepMode.Timed ->
            ocString(OcStr.player_sleep_minutes, (sleepRemainingMinutes(mode, tick) ?: 0).toString())
    }
}

/** How often the "Sleep timer" row's value recomposes while a Timed countdown runs. */
private const val SLEEP_ROW_REFRESH_MS = 30_000L

/**
 * The sleep-timer picker. Shows the timed presets and Off, plus "End of this episode"
 * when allowed and "End of this chapter" only for non-live items with usable chapters
 * (unavailable options are omitted, not greyed). Picking an option arms the shared
 * [SleepController] and dismisses; the active option is announced as selected.
 */
@Composable
fun SleepSheet(
    sleep: SleepController,
    now: NowState?,
    info: NowInfo,
    onDismiss: () -> Unit,
) {
    val mode = sleep.mode
    // Live-ness comes from the item's kind, not from a missing duration.
    val live = now?.kind?.isLive ?: false
    // Only chapters that pass the shared usability rules count toward the chapter option.
    val chapters = usableChapters(info.chapterList(), now?.durationMs)
    OcBottomSheet(onDismissRequest = onDismiss) {
        Column(
            Modifier
                .verticalScroll(rememberScrollState())
                .padding(horizontal = OcDimens.screenPadding)
                .padding(bottom = OcDimens.screenPadding),
            verticalArrangement = Arrangement.Top,
        ) {
            Text(
                ocString(OcStr.player_sleep_title),
                style = MaterialTheme.typography.titleLarge,
                color = MaterialTheme.colorScheme.onBackground,
            )
            // Presets and Off go in the first row, the end-of-episode/chapter options
            // in a second one; empty rows are dropped.
            val all = sleepChoices(live, hasDuration = now?.durationMs != null, hasChapters = chapters.isNotEmpty())
            // Partition keeps the order from sleepChoices, so the first row lists presets and Off
            // in enum order and the end options follow in the second.
            val (top, bottom) = all.partition { it != SleepChoice.END && it != SleepChoice.END_CHAPTER }
            // Only the first surviving row gets the larger top gap.
            listOf(top, bottom)
                .filter { it.isNotEmpty() }
                .forEachIndexed { rowIndex, rowChoices ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(top = if (rowIndex == 0) OcDimens.gap else OcDimens.smallGap)
                            .height(IntrinsicSize.Min),
                        horizontalArrangement = Arrangement.spacedBy(OcDimens.smallGap),
                        verticalAlignment = Alignment.Top,
                    ) {
                        for (choice in rowChoices) {
                            val label =
                                when (choice) {
                                    SleepChoice.END -> ocString(OcStr.player_sleep_end)
                                    SleepChoice.END_CHAPTER -> ocString(OcStr.player_sleep_end_chapter)
                                    SleepChoice.OFF -> ocString(OcStr.player_sleep_off)
                                    else -> ocString(OcStr.player_sleep_minutes, choice.minutes.toString())
                                }
                            // A Timed preset is highlighted only when its minutes equal the armed
                            // minutes.
                            val current = isCurrent(choice, mode)
                            val scheme = MaterialTheme.colorScheme
                            val bg = if (current) scheme.primary else scheme.surfaceVariant
                            val fg = if (current) scheme.onPrimary else scheme.onSurfaceVariant
                            // Equal weights give every cell in a row the same width. The Row's
                            // IntrinsicSize.Min height is what lets fillMaxHeight match the
                            // tallest label.
                            val button =
                                Modifier
                                    .weight(1f)
                                    // Full height, so every cell in a row takes the tallest cell's height.
                                    .fillMaxHeight()
                                    .heightIn(min = 48.dp) // Clear ~48dp minimum touch/press target.
                                    .clip(RoundedCornerShape(OcDimens.cardCorner))
                                    .background(bg)
                                    .ocClickable(
                                        label = label,
                                        role = Role.RadioButton,
                                        onClick = {
                                            when (choice) {
                                                SleepChoice.END -> sleep.setEndOfItem()
                                                // The chapter end is armed with this item's mediaId
                                                // and the start positions of the usable chapters
                                                // only.
                                                SleepChoice.END_CHAPTER -> now?.let { sleep.setEndOfChapter(it.mediaId, chapters.map { c -> c.startMs }) }
                                                SleepChoice.OFF -> sleep.off()
                                                else -> sleep.set(choice.minutes)
                                            }
                                            onDismiss()
                                        },
                                    )
                            // With the RadioButton role, selected lets accessibility services
                            // announce the active option. The padding comes after the clickable
                            // modifiers, so the whole cell stays pressable.
                            Box(
                                modifier = button.semantics { this.selected = current }.padding(horizontal = 4.dp, vertical = 8.dp),
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(
                                    label,
                                    color = fg,
                                    style = MaterialTheme.typography.titleMedium,
                                    textAlign = TextAlign.Center,
                                    maxLines = 2,
                                )
                            }
                        }
                    }
                }
        }
    }
}

/** Whether [choice] is the active timer mode. */
private fun isCurrent(
    choice: SleepChoice,
    mode: SleepMode,
): Boolean =
    when (choice) {
        SleepChoice.END -> mode is SleepMode.EndOfItem
        SleepChoice.END_CHAPTER -> mode is SleepMode.EndOfChapter
        SleepChoice.OFF -> mode is SleepMode.Off
        else -> mode is SleepMode.Timed && mode.minutes == choice.minutes
    }

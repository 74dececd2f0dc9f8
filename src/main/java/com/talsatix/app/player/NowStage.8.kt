package com.talsatix.app.player

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.talsatix.app.playback.SleepController
import com.talsatix.app.theme.OcDimens
import com.talsatix.ui.icons.OcIcon
import com.talsatix.ui.strings.OcPlural
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocPlural
import com.talsatix.ui.strings.ocString

/**
 * Renders one cell per entry of actions, in list order; an empty list still yields the padded,
 * inset-aware row with no cells.
 */
@Composable
fun ActionRow(
    actions: List<StageAction>,
    /** queue length — drives the Up Next badge + plural. */
    queueCount: Int,
    /** shared sleep timer (null → SLEEP entry dropped). */
    sleep: SleepController?,
    onTap: (StageAction) -> Unit,
    modifier: Modifier = Modifier,
    rate: String = "1",
    soundOn: Boolean = false,
    dense: Boolean = false,
    /** Watch-mode cells. When non-null they render in place of the
     *  `StageAction.WATCH` entry; null → that entry renders nothing. */
    watch: (@Composable RowScope.() -> Unit)? = null,
    /** Use the cell labels for the up-next, bookmark and share cells. */
    short: Boolean = false,
    /** Sound folds into the speed cell: the SOUND entry is dropped and the
     *  speed cell turns active while sound is on. */
    mergeSound: Boolean = false,
) {
    val d = OcDimens

    // Timer text for the SLEEP cell; null when there is no controller.
    val sleepText = sleep?.let { sleepValue(it) }

    // Full width above the bottom safe-drawing inset; dense rows use a tighter
    // vertical padding.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Bottom))
            .padding(horizontal = d.screenPadding)
            .padding(
                top = if (dense) 2.dp else d.smallGap,
                bottom = if (dense) 2.dp else d.smallGap,
            ),
        verticalAlignment = Alignment.Top,
    ) {
        // Each entry is handled independently, so a repeated action renders a repeated cell.
        // Skipped entries leave no gap or placeholder.
        actions.forEach { action ->
            if (action == StageAction.SLEEP && sleep == null) return@forEach
            // Sound folds into the speed cell — no second cell.
            if (action == StageAction.SOUND && mergeSound) return@forEach
            when (action) {
                // Invoked with this RowScope, so the watch cells are laid out as siblings of the
                // other cells in this row.
                StageAction.WATCH -> watch?.invoke(this) // watch cells render in place of this entry
                StageAction.UP_NEXT -> {
                    // Plural, count-formatted label via player_up_next_count.
                    val label = if (queueCount > 0) {
                        // queueCount is passed twice: once to pick the plural form and once as the
                        // format argument, e.g. 3 selects the plural form and fills in 3. Zero or
                        // negative counts fall back to the plain label.
                        ocPlural(OcPlural.player_up_next_count, queueCount, queueCount)
                    } else {
                        ocString(OcStr.player_up_next)
                    }
                    // The visible text never carries the count. The count reaches the user only
                    // through the accessible label and the badge.
                    ActionCell(
                        OcIcon.queue,
                        ocString(if (short) OcStr.np_cell_up_next else OcStr.player_up_next),
                        label,
                        queueCount,
                        "np.action.upnext",
                        dense = dense,
                    ) { onTap(action) }
                }
                StageAction.SPEED -> {
                    // The rate glyph is the cell's text; with mergeSound the cell
                    // also stands for Sound and is active while sound is on.
                    val speedLabel = ocString(OcStr.np_speed_action, rate)
                    // Visible text is the raw rate plus "×", e.g. "1.5" shows as "1.5×". Without
                    // mergeSound the speed cell is never active.
                    ActionCell(
                        OcIcon.car_speed,
                        "${rate}×",
                        if (mergeSound) "$speedLabel, ${ocString(OcStr.sound_title)}" else speedLabel,
                        badge = 0,
                        testId = "np.action.speed",
                        active = mergeSound && soundOn,
                        dense = dense,
                    ) { onTap(action) }
                }
                StageAction.SOUND -> {
                    val soundLabel = ocString(OcStr.sound_title)
                    ActionCell(
                        OcIcon.sliders, soundLabel, soundLabel, badge = 0, testId = "np.action.sound",
                        dense = dense, active = soundOn,
                    ) { onTap(action) }
                }
                StageAction.SONGS -> {
                    val songs = ocString(OcStr.np_songs)
                    ActionCell(OcIcon.history, songs, songs, badge = 0, testId = "np.action.songs", dense = dense) { onTap(action) }
                }
                StageAction.SLEEP -> {
                    // The visible text is the timer value or the short "Sleep"
                    // label; the accessible label carries the timer state.
                    val sleepLabel = ocString(OcStr.np_sleep_button, sleepText ?: ocString(OcStr.player_sleep_off))
                    // sleepText is used as-is when present. The short label appears only when it
                    // is null.
                    ActionCell(
                        OcIcon.moon, sleepText ?: ocString(OcStr.np_sleep_short), sleepLabel,
                        badge = 0, testId = "np.action.sleep", dense = dense,
                    ) { onTap(action) }
                }
                StageAction.BOOKMARK -> {
                    val bookmark = ocString(OcStr.np_bookmark_short)
                    // short changes only the visible text; the accessible label stays the full
                    // bookmark string.
                    ActionCell(
                        OcIcon.bookmark,
                        if (short) ocString(OcStr.np_cell_bookmark) else bookmark,
                        bookmark, badge = 0, testId = "np.action.bookmark", dense = dense,
                    ) { onTap(action) }
                }
                StageAction.SHARE -> {
                    val share = ocString(OcStr.np_share)
                    // As with bookmark, short swaps only the visible text and leaves the
                    // accessible label unchanged.
                    ActionCell(
                        OcIcon.share,
                        if (short) ocString(OcStr.np_cell_share) else share,
                        share, badge = 0, testId = "np.action.share", dense = dense,
                    ) { onTap(action) }
                }
            }
        }
    }
}

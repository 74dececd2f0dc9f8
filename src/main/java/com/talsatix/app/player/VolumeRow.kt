/*
 * Builds the player's volume control: a mute button, a draggable track and a numeric percentage,
 * all reading and writing one shared VolumeControl's level and muted flag. Keyboard nudges,
 * accessibility setProgress and pointer drags all write v.level. While muted, the track and
 * readout show zero but the stored level is kept. The row's height either is minTouch or is
 * reported as above plus the track, while a taller touch target overhangs it. volumeClearance and
 * volumeRowHeight compute sizes for callers that place this row under other content.
 */
package com.talsatix.app.player

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocTestId
import com.talsatix.ui.icons.OcIcon
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString
import kotlin.math.roundToInt

/**
 * Resting track thickness, also used in the row's reported height and to centre the content on the
 * track line.
 */
private val TRACK = 8.dp
/**
 * Thickness the track animates to while hovered or dragged.
 */
private val TRACK_HOT = 10.dp
private val THUMB = 18.dp

/** The speaker glyph for the given level and mute state. */
fun volumeIcon(level: Float, muted: Boolean): OcIcon =
    when {
        // Muted wins over the level, so a muted row at level 0.8 still shows the crossed speaker.
        muted || level <= 0f -> OcIcon.volume_x
        // Half is the split: 0.49 gives volume_1, 0.5 gives volume_2.
        level < 0.5f -> OcIcon.volume_1
        else -> OcIcon.volume_2
    }

/** Moves the level by [steps] 5 % steps; while muted, stepping down does nothing and stepping up unmutes. */
private fun nudge(v: VolumeControl, steps: Int) {
    if (v.muted) {
        if (steps <= 0) return
        // Unmutes before stepping, so one Up press both unmutes and raises the level by a step.
        v.toggleMute()
    }
    // Snaps to the nearest 5 % mark before stepping, e.g. 0.33 / 0.05 = 6.6 rounds to 7, giving
    // 0.35 + 0.05 = 0.40; at 1.0 a step up clamps back to 1.0.
    v.level = ((v.level / 0.05f).roundToInt() * 0.05f + steps * 0.05f).coerceIn(0f, 1f)
}

/** Up/Down nudge the volume and M toggles mute, when no modifier key is held. */
fun Modifier.volumeKeys(v: VolumeControl): Modifier =
    onKeyEvent { e ->
        if (e.type != KeyEventType.KeyDown || e.isCtrlPressed || e.isAltPressed || e.isMetaPressed) {
            // Key-up events and modified chords return false, so they pass on to other handlers.
            return@onKeyEvent false
        }
        // Returning true consumes the key; unhandled keys return false and propagate.
        when (e.key) {
            Key.DirectionUp -> {
                nudge(v, 1)
                true
            }
            Key.DirectionDown -> {
                nudge(v, -1)
                true
            }
            Key.M -> {
                v.toggleMute()
                true
            }
            else -> false
        }
    }

/** [above] plus half of what the icon exceeds the track by, never less than [above]. */
fun volumeClearance(above: Dp): Dp = above + (((OcDimens.icon - TRACK) / 2).coerceAtLeast(0.dp))

/** The height the row reports when laid out with [above]: [above] plus the track. */
fun volumeRowHeight(above: Dp): Dp = above + TRACK

/**
 * Mute button, volume track and percentage readout. With [above] absent the row is
 * `minTouch` tall; with it, the row reports [above] plus the track as its height and
 * its touch target extends by [reach] on both sides.
 */
@Composable
fun VolumeRow(
    v: VolumeControl,
    modifier: Modifier = Modifier,
    above: Dp? = null,
    reach: Dp = 0.dp,
) {
    val c = MaterialTheme.colorScheme
    // Zero is only displayed while muted; v.level is left untouched so unmuting restores it.
    val shown = if (v.muted) 0f else v.level
    // Reports a height of [above] plus the track and centres the content on the track line,
    // letting the taller touch target overhang the reported bounds.
    val slot =
        if (above == null) {
            Modifier
        } else {
            Modifier.layout { measurable, constraints ->
                val p = measurable.measure(constraints.copy(minHeight = 0, maxHeight = Int.MAX_VALUE))
                // E.g. above 16dp and an 8dp track at density 2: top 32px, bar 16px, reported
                // height 48px, and the content's centre lands at 40px, the track's midline.
                val top = above.roundToPx()
                val bar = TRACK.roundToPx()
                layout(p.width, top + bar) { p.place(0, top + bar / 2 - p.height / 2) }
            }
        }
    // The target is centred on the track and reaches reach plus above beyond it on each side, e.g.
    // above 12dp, reach 4dp: (16) * 2 + 8 = 40dp, starting 4dp above the reported top.
    val hit = if (above == null) OcDimens.minTouch else (reach + above) * 2 + TRACK
    Row(
        modifier = modifier.fillMaxWidth().then(slot).height(hit),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label follows the same muted-or-zero test as the icon, so at level 0 it offers
        // unmute.
        GlyphButton(
            volumeIcon(v.level, v.muted),
            ocString(if (v.muted || v.level <= 0f) OcStr.np_unmute else OcStr.np_mute),
            { v.toggleMute() },
            modifier = Modifier.ocTestId("np.volume.mute"),
        )
        // Weight gives the track all width left between the button and the readout.
        VolumeTrack(v, Modifier.weight(1f).padding(horizontal = OcDimens.smallGap))
        // Percentage readout.
        Text(
            text = (shown * 100).roundToInt().toString(),
            modifier = Modifier.padding(end = OcDimens.smallGap).widthIn(min = 28.dp),
            color = c.onSurfaceVariant,
            maxLines = 1,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

@Composable
private fun VolumeTrack(
    v: VolumeControl,
    modifier: Modifier,
) {
    val c = MaterialTheme.colorScheme
    // Hover comes from this interaction source, and dragging from local state; either makes the
    // track hot.
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    var dragging by remember { mutableStateOf(false) }
    // Starts at 0 before the first layout, which is why the divisions below coerce it to at least
    // 1.
    var widthPx by remember { mutableStateOf(0) }
    val hot = hovered || dragging
    val thickness by animateDpAsState(if (hot) TRACK_HOT else TRACK, label = "volume-track")
    val shown = if (v.muted) 0f else v.level
    val density = LocalDensity.current
    val percent = (shown * 100).roundToInt()
    val label = ocString(OcStr.np_volume)
    val state = ocString(OcStr.np_volume_percent, percent)
    Box(
        modifier =
            modifier.fillMaxHeight()
                .ocTestId("np.volume")
                .onSizeChanged { widthPx = it.width }
                .hoverable(interaction)
                .semantics {
                    contentDescription = label
                    stateDescription = state
                    progressBarRangeInfo = ProgressBarRangeInfo(shown, 0f..1f)
                    // Accessibility adjustments set the level directly, clamped to 0..1, and leave
                    // the mute flag as it is.
                    setProgress { t ->
                        v.level = t.coerceIn(0f, 1f)
                        true
                    }
                }
                // Press and drag set the level from the pointer's x position.
                .pointerInput(v) {
                    awaitEachGesture {
                        val down = awaitFirstDown()
                        dragging = true
                        // Maps x across the width, e.g. x 50px on a 200px track gives 0.25; the
                        // clamp covers pointers beyond either edge.
                        v.level = (down.position.x / widthPx.coerceAtLeast(1)).coerceIn(0f, 1f)
                        drag(down.id) { change ->
                            v.level = (change.position.x / widthPx.coerceAtLeast(1)).coerceIn(0f, 1f)
                            // Consuming each move keeps parent gesture handlers from also acting
                            // on the drag.
                            change.consume()
                        }
                        // Runs after drag returns, clearing the hot state and the percentage
                        // bubble.
                        dragging = false
                    }
                },
        contentAlignment = Alignment.CenterStart,
    ) {
        // RoundedCornerShape(50) is 50 percent, which gives the track fully rounded pill ends.
        Box(
            Modifier.fillMaxWidth().height(thickness).clip(RoundedCornerShape(50))
                .background(c.surfaceContainerHighest),
            contentAlignment = Alignment.TopStart,
        ) {
            // Filled part of the track.
            Box(
                Modifier.fillMaxHeight().fillMaxWidth(shown).background(c.primary),
            )
        }
        if (hot) {
            // Thumb size is converted to pixels because widthPx and the offset are in pixels.
            val thumbPx = with(density) { THUMB.toPx() }
            // Thumb centred on the end of the fill, kept within the track.
            val offsetPx = (shown * widthPx - thumbPx / 2).coerceIn(0f, (widthPx - thumbPx).coerceAtLeast(0f))
            Box(
                Modifier.offset(x = with(density) { offsetPx.toDp() })
                    .size(THUMB).clip(CircleShape).background(c.primary),
            )
        }
        // The percentage bubble shows only during a drag, nudged 2dp above the top of the track
        // box.
        if (dragging) {
            Text(
                "$percent%",
                Modifier.align(Alignment.TopCenter).offset(y = (-2).dp),
                color = c.onSurface,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

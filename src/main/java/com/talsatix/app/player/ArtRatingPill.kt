/*
 * Draws a translucent dark bar along the bottom of a square art box, split into thumb-down and
 * thumb-up halves, with its size picked from breakpoints on the box's shorter side. ArtRatingPill
 * gets the rating host from the composition, asks its controller for the song's thumb state, and
 * passes that state to two PillHalf cells. A tap goes from PillHalf's guard through rate, which
 * may fire a haptic tick and then calls the controller. Show and hide are faded unless reduced
 * motion is on.
 */
package com.talsatix.app.player

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.talsatix.app.rating.LocalSongRating
import com.talsatix.app.rating.SongRatingUi
import com.talsatix.app.rating.ThumbUi
import com.talsatix.app.rating.asSongRef
import com.talsatix.app.rating.thumbReason
import com.talsatix.app.theme.LocalReducedMotion
import com.talsatix.app.theme.ocTestId
import com.talsatix.app.theme.ocThumb
import com.talsatix.shared.rating.SongRef
import com.talsatix.shared.rating.ThumbState
import com.talsatix.shared.station.TrackRow
import com.talsatix.ui.icons.OcIcon
import com.talsatix.ui.icons.ocIcon
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

// The art overlay: one pill along the bottom edge of the art box, holding a split
// thumb-down / thumb-up.

/** The pill's measurements at one art size. */
data class ArtPillSize(
    val halfWidth: Dp,
    val halfHeight: Dp,
    val icon: Dp,
    val inset: Dp,
)

/** Pill dimensions for a square art box of [artDp]. */
fun artPillSize(artDp: Float): ArtPillSize = when {
    /**
     * Each breakpoint is an inclusive lower bound, so 200 picks the large set and 199.5 falls to
     * the 140 tier. Anything under 140, including zero, gets the smallest set.
     */
    artDp >= 200f -> ArtPillSize(halfWidth = 64.dp, halfHeight = 56.dp, icon = 28.dp, inset = 16.dp)
    artDp >= 140f -> ArtPillSize(halfWidth = 56.dp, halfHeight = 48.dp, icon = 22.dp, inset = 12.dp)
    else -> ArtPillSize(halfWidth = 48.dp, halfHeight = 48.dp, icon = 20.dp, inset = 8.dp)
}

/** Whether the pill shows: live, with a current song, and the thumbs visible. */
fun artPillVisible(live: Boolean, hasSong: Boolean, thumbsVisible: Boolean): Boolean =
    live && hasSong && thumbsVisible

@Composable
internal fun BoxScope.ArtRatingPill(track: TrackRow?, live: Boolean) {
    // With no rating host in the composition, nothing is drawn at all, not even a fade.
    val host = LocalSongRating.current ?: return
    // Keep the last non-null track so the pill can still render while it fades out.
    var lastGood by remember { mutableStateOf(track) }
    // Only a new non-null track replaces the remembered one. A null track leaves it in place, so
    // the next line can fall back to it.
    if (track != null && track != lastGood) lastGood = track
    // On a first composition with a null track there is nothing to fall back to, so nothing is
    // drawn.
    val song = track ?: lastGood ?: return

    // The ref and state may come from the remembered track while the pill fades out. Visibility
    // below still checks the live track, so a null track hides the pill.
    val ref = song.asSongRef()
    val ui = host.controller.stateFor(ref)
    val shown = artPillVisible(live, hasSong = track != null, thumbsVisible = ui.visible)
    val motion = LocalReducedMotion.current
    // The tween length is in milliseconds, so reduced motion shows and hides the pill at once.
    val fade = if (motion) 0 else 180

    // Pill size from the container's own size.
    BoxWithConstraints(Modifier.matchParentSize()) {
        // Takes the shorter side in dp. For example, a 300×160 box gives 160, which picks the
        // middle tier.
        val size = artPillSize(minOf(maxWidth, maxHeight).value)
        AnimatedVisibility(
            visible = shown,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth(),
            enter = fadeIn(tween(fade)),
            exit = fadeOut(tween(fade)),
        ) {
            // Read inside the animated content so rate gets the haptic handle from this
            // composition.
            val haptic = LocalHapticFeedback.current
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(Color.Black.copy(alpha = 0.55f)),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Both halves take weight 1f, so they split the width that is left after the 1dp
                // divider equally.
                PillHalf(ThumbState.DOWN, ui = ui, size = size, id = "now.thumb.down",
                    modifier = Modifier.weight(1f),
                    onTap = { rate(ui, haptic, host, ref, ThumbState.DOWN) })
                // The divider is half the pill height, for example 28dp in the large tier.
                Box(
                    Modifier
                        .width(1.dp)
                        .height(size.halfHeight / 2)
                        .background(Color.White.copy(alpha = 0.2f)),
                )
                PillHalf(ThumbState.UP, ui = ui, size = size, id = "now.thumb.up",
                    modifier = Modifier.weight(1f),
                    onTap = { rate(ui, haptic, host, ref, ThumbState.UP) })
            }
        }
    }
}

@Composable
private fun PillHalf(
    kind: ThumbState,
    ui: ThumbUi,
    size: ArtPillSize,
    id: String,
    modifier: Modifier,
    onTap: () -> Unit,
) {
    // A half counts as chosen when the stored state equals its own kind. Both halves are resting
    // when neither matches.
    val active = ui.state == kind
    val label = ocString(if (kind == ThumbState.UP) OcStr.rating_up else OcStr.rating_down)
    // The filled glyph marks the chosen half, and the outline glyph marks the other.
    val icon = when {
        kind == ThumbState.UP && active -> OcIcon.thumbs_up_filled
        kind == ThumbState.UP -> OcIcon.thumbs_up
        active -> OcIcon.thumbs_down_filled
        else -> OcIcon.thumbs_down
    }
    val tint = when {
        active && kind == ThumbState.UP -> MaterialTheme.colorScheme.primary // accent = filled UP
        active -> Color.White
        else -> Color.White.copy(alpha = 0.78f) // resting glyph on the dark pill
    }
    // While ui.inert is non-null, a tap does nothing and the half is dimmed to 0.38 alpha. The
    // lambda is remembered per ui and onTap, so a new state builds a new guard.
    val tap = remember(ui, onTap) { { if (ui.inert == null) onTap() } }
    Box(
        modifier
            .height(size.halfHeight)
            .ocThumb(label = label, chosen = active, reason = thumbReason(ui), onClick = tap)
            .ocTestId(id)
            .alpha(if (ui.inert != null) 0.38f else 1f),
        contentAlignment = Alignment.Center,
    ) {
        // The null description leaves the label to ocThumb on the enclosing box.
        Icon(ocIcon(icon), null, Modifier.size(size.icon), tint = tint)
    }
}

private fun rate(
    ui: ThumbUi,
    haptic: HapticFeedback,
    host: SongRatingUi,
    ref: SongRef,
    kind: ThumbState,
) {
    // Tick only on a real transition — never on a refused or acknowledged no-op.
    if (ui.inert == null && ui.state != kind) haptic.performHapticFeedback(HapticFeedbackType.SegmentTick)
    // The controller is called even when no tick fired, for example when the chosen thumb is
    // tapped again. host.signIn is passed along unchanged.
    host.controller.rate(ref, kind, host.signIn)
}

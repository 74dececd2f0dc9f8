package com.talsatix.app.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.talsatix.app.theme.LocalOpeningSlug
import com.talsatix.app.theme.LocalReducedMotion
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocClickable
import com.talsatix.ui.icons.OcIcon
import com.talsatix.ui.icons.ocIcon
import com.talsatix.ui.playback.LocalPlayback
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString
import kotlinx.coroutines.delay

/** Disc as a fraction of the art's short side. */
private const val SIZE_FRACTION = 0.28f
/**
 * Bounds of the clamp in cardPlayDiameter. MIN_DISC must not exceed MAX_DISC, or coerceIn throws.
 */
private val MIN_DISC = 36.dp
private val MAX_DISC = 56.dp
private const val AFTERGLOW_MS = 350L
private const val FADE_MS = 150
private const val PRESS_SCALE = 1.08f

/** The disc's diameter for an art whose short side is [artShortSide]: proportional, clamped. */
fun cardPlayDiameter(artShortSide: Dp): Dp =
    (artShortSide * SIZE_FRACTION).coerceIn(MIN_DISC, MAX_DISC)

/** True when [itemId] is the item currently playing; a null id never matches. */
fun isCardPlaying(itemId: String?, playingId: String?): Boolean = itemId != null && itemId == playingId

/**
 * The hero-art play affordance: a resting glass disc that lights up while pressed,
 * shortly after a tap, while the item matching [markSlug] is opening, or while the
 * item [itemId] is playing.
 *
 * Fills its parent and centers the disc. The accessibility label composes from
 * [title]; the click target grows to the touch minimum when the disc is smaller.
 */
@Composable
fun CardPlayButton(
    title: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    markSlug: String? = null,
    itemId: String? = null,
) {
    val accent = MaterialTheme.colorScheme.primary
    val reduced = LocalReducedMotion.current
    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()
    val hovered by source.collectIsHoveredAsState()
    // The glow holds through the tap, then fades after the release.
    var afterglow by remember { mutableStateOf(false) }
    // Keyed on pressed, so a new press cancels a pending fade and the glow stays on. Only a
    // release after a press starts the 350 ms countdown.
    LaunchedEffect(pressed) {
        if (pressed) {
            afterglow = true
        } else if (afterglow) {
            delay(AFTERGLOW_MS)
            afterglow = false
        }
    }
    // Lit while this row's slug is the one being opened.
    val busy = markSlug != null && markSlug.equals(LocalOpeningSlug.current, ignoreCase = true)
    // Any one source lights the disc. A null itemId or no playback never counts as playing.
    val lit = pressed || afterglow || busy || isCardPlaying(itemId, LocalPlayback.current?.playingId)
    // Reduced motion makes every colour and glow change jump at once instead of fading.
    val ms = if (reduced) 0 else FADE_MS
    val fill by animateColorAsState(
        when {
            // Lit takes priority over hover in all three colour choices, so hovering a lit disc
            // does not dim it.
            lit -> accent.copy(alpha = 0.9f)
            hovered -> Color.White.copy(alpha = 0.26f)
            else -> Color.White.copy(alpha = 0.16f)
        },
        tween(ms),
        label = "card-play-fill",
    )
    // A scrim over the art that releases when the glass lights.
    val scrim by animateColorAsState(
        when {
            lit -> Color.Transparent
            hovered -> Color.Black.copy(alpha = 0.14f)
            else -> Color.Black.copy(alpha = 0.2f)
        },
        tween(ms),
        label = "card-play-scrim",
    )
    val ring by animateColorAsState(
        when {
            lit -> Color.White.copy(alpha = 0.7f)
            hovered -> Color.White.copy(alpha = 0.5f)
            else -> Color.White.copy(alpha = 0.35f)
        },
        tween(ms),
        label = "card-play-ring",
    )
    val glow by animateFloatAsState(if (lit) 1f else 0f, tween(ms), label = "card-play-glow")
    // Scale applies after size, so the press grows the disc, glow and shadow by 8% without moving
    // layout. Under reduced motion it never scales.
    val scale by animateFloatAsState(
        if (pressed && !reduced) PRESS_SCALE else 1f,
        tween(if (reduced) 0 else 140),
        label = "card-play-scale",
    )
    // Sized off the short side of the available box, so the disc scales with the art.
    BoxWithConstraints(modifier, contentAlignment = Alignment.Center) {
        // Example: a 160dp short side gives 44.8dp, 100dp gives 28dp clamped up to 36dp, and 300dp
        // gives 84dp clamped down to 56dp.
        val disc = cardPlayDiameter(minOf(maxWidth, maxHeight))
        Box(
            // The click area covers the disc, but never less than the touch minimum.
            modifier = Modifier.size(maxOf(disc, OcDimens.minTouch)).ocClickable(
                label = ocString(OcStr.home_play_item, title),
                role = Role.Button,
                interaction = source,
                onClick = onClick,
            ),
            contentAlignment = Alignment.Center,
        ) {
            // Inner disc stays at the proportional size and is centred in the larger touch box.
            Box(
                Modifier
                    .size(disc)
                    .scale(scale)
                    // Drawn beneath the glass: a shadow cast slightly below the
                    // disc, and the accent glow while lit.
                    .drawBehind {
                        // The radius is 1.9 times the disc's half-width, so both gradients spread
                        // well past the disc. A 48dp disc gives a 45.6dp radius. This draws before
                        // the clip, so the halo stays unclipped.
                        val r = size.minDimension / 2 * 1.9f
                        // The shadow fades as the glow comes up, so the two
                        // never overlap at full strength.
                        val shadowCenter = Offset(center.x, center.y + 2.dp.toPx())
                        drawCircle(
                            brush = Brush.radialGradient(
                                colors = listOf(Color.Black.copy(alpha = 0.28f * (1f - glow)), Color.Transparent),
                                center = shadowCenter,
                                radius = r,
                            ),
                            radius = r,
                            center = shadowCenter,
                        )
                        // At zero glow the accent layer is skipped entirely, leaving just the
                        // shadow.
                        if (glow > 0f) {
                            drawCircle(
                                brush = Brush.radialGradient(
                                    colors = listOf(accent.copy(alpha = 0.6f * glow), Color.Transparent),
                                    center = center,
                                    radius = r,
                                ),
                                radius = r,
                                center = center,
                            )
                        }
                    }
                    .clip(CircleShape)
                    .background(scrim)
                    // The glass fill over the scrim.
                    .background(fill)
                    .border(1.dp, ring, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // No description here, because the clickable already carries the spoken label and
                // the icon would otherwise be announced twice.
                Icon(
                    painter = ocIcon(OcIcon.play),
                    contentDescription = null,
                    modifier = Modifier.size(OcDimens.icon),
                    tint = Color.White.copy(alpha = 0.92f),
                )
            }
        }
    }
}

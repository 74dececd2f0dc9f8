/*
 * Draws a small marker for a station that is recording or scheduled. A StationBadges lookup turns
 * a station slug into a StationBadge, and LocalStationBadges supplies that lookup to the
 * composition. StationBadgeMark then draws the kind it is given, blinking the recording dot unless
 * reduced motion is on. The two id constants tag each drawn disc so it can be found by its tag.
 */
package com.talsatix.app.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.talsatix.app.theme.LocalReducedMotion
import com.talsatix.app.theme.ocTestId
import com.talsatix.ui.icons.OcIcon
import com.talsatix.ui.icons.ocIcon
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

// A marked station.
enum class StationBadge { NONE, RECORDING, SCHEDULED }

/**
 * Per-station badge lookup. The default reports [StationBadge.NONE] for every
 * station, so nothing is rendered unless a provider supplies real badges.
 */
val LocalStationBadges = staticCompositionLocalOf<StationBadges> { StationBadges { StationBadge.NONE } }

/**
 * Public, so that whatever looks the badges up by tag can share the exact string passed to
 * ocTestId.
 */
const val BADGE_RECORDING_ID = "station-badge-recording"
const val BADGE_SCHEDULED_ID = "station-badge-scheduled"
/**
 * This is the length of one fade, so a full fade out and back in takes 1600 ms.
 */
private const val BLINK_MS = 800

/**
 * Badge glyph for a station.
 *
 * - [StationBadge.RECORDING]: an `error`-coloured dot on a `surface` disc that
 *   blinks on a linear [BLINK_MS] ms cycle; with [LocalReducedMotion] set the
 *   dot stays fully opaque.
 * - [StationBadge.SCHEDULED]: a `primary`-tinted `clock` icon on a `surface` disc.
 * - [StationBadge.NONE]: renders nothing.
 *
 * Each variant carries a localized content description and is tagged with
 * [BADGE_RECORDING_ID] or [BADGE_SCHEDULED_ID].
 */
@Composable
fun StationBadgeMark(badge: StationBadge, modifier: Modifier = Modifier) {
    // Returning before the Box means NONE adds no padding and takes up no space at all.
    if (badge == StationBadge.NONE) return
    val scheme = MaterialTheme.colorScheme
    Box(
        modifier = modifier.padding(4.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Each branch gives the disc its own size, 14 dp for recording and 18 dp for scheduled.
        when (badge) {
            StationBadge.RECORDING -> {
                val reducedMotion = LocalReducedMotion.current
                // rememberInfiniteTransition is only composed in the animated branch, so switching
                // reduced motion on drops the transition and switching it off starts the fade
                // again from 1.
                val alpha = if (reducedMotion) {
                    1f
                } else {
                    val transition = rememberInfiniteTransition(label = "badge-dot")
                    // With linear easing and Reverse mode, alpha goes 1 → 0.25 over 800 ms and
                    // back again; at 400 ms it is about 0.625.
                    transition.animateFloat(
                        initialValue = 1f,
                        targetValue = 0.25f,
                        animationSpec = infiniteRepeatable(
                            animation = tween(
                                durationMillis = BLINK_MS,
                                easing = LinearEasing,
                            ),
                            repeatMode = RepeatMode.Reverse,
                        ),
                        label = "badge-dot-alpha",
                    ).value
                }
                // The text is resolved here during composition, so the semantics block below only
                // captures a plain string.
                val cd = ocString(OcStr.desktop_record_badge_recording)
                Box(
                    modifier = Modifier
                        .size(14.dp)
                        .background(scheme.surface, CircleShape)
                        .semantics { contentDescription = cd }
                        .ocTestId(BADGE_RECORDING_ID),
                    contentAlignment = Alignment.Center,
                ) {
                    // Alpha is applied only to this inner dot, so the surface disc behind it stays
                    // opaque; 10 dp inside 14 dp leaves a 2 dp ring on each side.
                    Box(
                        modifier = Modifier
                            .size(10.dp)
                            .alpha(alpha)
                            .background(scheme.error, CircleShape),
                    )
                }
            }
            StationBadge.SCHEDULED -> {
                val cd = ocString(OcStr.desktop_record_badge_scheduled)
                Box(
                    modifier = Modifier
                        .size(18.dp)
                        .background(scheme.surface, CircleShape)
                        .semantics { contentDescription = cd }
                        .ocTestId(BADGE_SCHEDULED_ID),
                    contentAlignment = Alignment.Center,
                ) {
                    // The description is null because the enclosing disc already carries one; this
                    // stops screen readers announcing the badge twice.
                    Icon(
                        painter = ocIcon(OcIcon.clock),
                        contentDescription = null,
                        modifier = Modifier.size(12.dp),
                        tint = scheme.primary,
                    )
                }
            }
            // This branch is never reached because of the early return; it is here only to make
            // the when exhaustive.
            StationBadge.NONE -> Unit
        }
    }
}

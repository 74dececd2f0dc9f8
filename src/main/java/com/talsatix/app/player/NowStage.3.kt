package com.talsatix.app.player

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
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
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.talsatix.app.theme.LocalReducedMotion
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocClickable
import com.talsatix.app.theme.ocTestId
import com.talsatix.app.ui.LocalStationBadges
import com.talsatix.app.ui.StationBadge
import com.talsatix.shared.player.NowState
import com.talsatix.shared.player.PlaybackPort
import com.talsatix.ui.icons.OcIcon
import com.talsatix.ui.icons.ocIcon
import com.talsatix.ui.locale.LocalOcLocale
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString
import kotlinx.coroutines.delay

/**
 * The live/listening status line — pill + listening clock — self-ticking from the
 * monotonic-ms clock port (the effect keys on the item and stops on pause).
 *
 * A station may have a recording or scheduler rule ([stationSlug] + a non-NONE
 * [StationBadge]): the pill reflects it (a pulsing error dot for an active run, a clock glyph
 * when only a rule exists) and its click label names that state before "live". When a
 * [RecordingPillAction] is installed and the station has a badge the pill is clickable and opens
 * it for the station. Callers without a station keep the default null → plain pill.
 */
@Composable
fun LiveStatus(
    port: PlaybackPort,
    now: NowState,
    monotonicMs: () -> Long,
    modifier: Modifier = Modifier,
    stationSlug: String? = null,
) {
    val colors = MaterialTheme.colorScheme
    val locale = LocalOcLocale.current
    // Remembered per locale, so the formatter reference changes only when the locale does.
    val clock = remember(locale) { locale::clock }
    // Listening time, refreshed once a second while playing.
    var ms by remember { mutableLongStateOf(port.listenClock.elapsedMs(monotonicMs())) }
    // Restarts whenever the item or play state changes. Reading the clock before the playing check
    // means a pause still stores the final elapsed value and then ends the loop, so nothing ticks
    // while paused.
    LaunchedEffect(now.mediaId, now.playing) {
        while (true) {
            ms = port.listenClock.elapsedMs(monotonicMs())
            if (!now.playing) return@LaunchedEffect
            delay(1000)
        }
    }
    // A null slug gives NONE without a lookup, so any non-NONE badge implies a non-null slug.
    val badge = stationSlug?.let { LocalStationBadges.current.of(it) } ?: StationBadge.NONE
    val recordingAction = LocalRecordingPillAction.current
    val live = ocString(OcStr.np_live)
    // The badge state comes before "live", so a recording station is announced as the recording
    // label followed by the live label.
    val say = when (badge) {
        StationBadge.RECORDING -> ocString(OcStr.desktop_record_badge_recording) + ", " + live
        StationBadge.SCHEDULED -> ocString(OcStr.desktop_record_badge_scheduled) + ", " + live
        StationBadge.NONE -> live
    }
    // The pill colours follow playback: primary while playing, muted otherwise.
    val liveAccent = now.playing
    val content = if (liveAccent) colors.onPrimary else colors.onSurfaceVariant
    Row(modifier = modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(OcDimens.gap), verticalAlignment = Alignment.CenterVertically) {
        val pillModifier = Modifier
            .heightIn(min = OcDimens.nowLivePill)
            .clip(CircleShape)
            .let {
                // The slug check is needed even though a badge implies a slug, so the click lambda
                // gets a non-null String. A pill with no action or no badge stays non-clickable.
                if (badge != StationBadge.NONE && recordingAction != null && stationSlug != null)
                    it.ocClickable(say, Role.Button) { recordingAction.open(stationSlug) }
                else it
            }
            .background(if (liveAccent) colors.primary else colors.surfaceVariant)
            .padding(horizontal = OcDimens.gap)
        Row(pillModifier, horizontalArrangement = Arrangement.spacedBy(OcDimens.smallGap), verticalAlignment = Alignment.CenterVertically) {
            // An active recording shows an error-coloured dot inside a content-coloured ring; the dot
            // pulses unless reduced motion is on. A scheduled-only rule shows a clock glyph; a
            // station without a badge keeps the plain dot.
            when {
                badge == StationBadge.RECORDING -> {
                    val reducedMotion = LocalReducedMotion.current
                    // Reduced motion pins the dot fully opaque. Otherwise it fades 1 → 0.3 over
                    // 800 ms and back, a 1.6 s cycle.
                    val alpha = if (reducedMotion) 1f else rememberInfiniteTransition(label = "live-rec")
                        .animateFloat(1f, 0.3f, infiniteRepeatable(tween(800, easing = LinearEasing), RepeatMode.Reverse), label = "live-rec-alpha").value
                    // The outer circle is 6 dp wider than the plain dot and the inner one 2 dp
                    // wider, which leaves a 2 dp content-coloured ring on each side.
                    Box(
                        Modifier.size(OcDimens.nowLiveDot + 6.dp)
                            .background(content, CircleShape)
                            .ocTestId("station-badge-recording"),
                        contentAlignment = Alignment.Center,
                    ) {
                        Box(Modifier.size(OcDimens.nowLiveDot + 2.dp).alpha(alpha).background(colors.error, CircleShape))
                    }
                }
                badge == StationBadge.SCHEDULED -> Icon(ocIcon(OcIcon.clock), contentDescription = null,
                    modifier = Modifier.size(14.dp).ocTestId("station-badge-scheduled"), tint = content)
                else -> Box(Modifier.size(OcDimens.nowLiveDot).clip(CircleShape).background(content))
            }
            // The visible text is always just "live". The badge state appears only in the click
            // label.
            Text(live, style = MaterialTheme.typography.labelLarge, color = content, fontWeight = FontWeight.Bold, maxLines = 1)
        }
        // Takes all remaining row width after the pill.
        Text(ocString(OcStr.np_listening_for, clock(ms)), modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyMedium, color = colors.onSurfaceVariant)
    }
}

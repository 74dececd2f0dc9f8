/*
 * Builds the parts of an episode row in a show list: a meta text line, a round play control, the
 * swipe background and the accessibility actions. rememberRowPlay reads the shared LocalPlayback
 * and, only for the loaded episode, polls its position into a RowPlay. PlayRing takes that RowPlay
 * and switches to NowRing, which toggles playback and animates the heard arc, halo and sound bars.
 * The DrawScope helpers hold the canvas geometry, with arcs that start at 12 o'clock and sweep by
 * a 0..1 fraction. episodeRowSwipe and SwipeActionRow react to swipes without dismissing the row,
 * and episodeActions offers the same actions to accessibility services.
 */
package com.talsatix.app.show
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.talsatix.shared.catalog.CatalogEpisode
import com.talsatix.shared.catalog.hoursMinutes
import com.talsatix.shared.show.EpisodeKind
import com.talsatix.shared.show.EpisodeState
import com.talsatix.shared.show.episodeMeta
import com.talsatix.ui.playback.LocalPlayback
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString
import kotlinx.coroutines.delay
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.StartOffset
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocClickable
import com.talsatix.ui.icons.OcIcon
import com.talsatix.ui.icons.ocIcon
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import com.talsatix.app.theme.ocTestId
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.SwipeToDismissBoxState
import androidx.compose.material3.Text
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.customActions

private const val SEP = " · "
private val LEAD_ART = 56.dp
private val LEAD_CORNER = 10.dp
/**
 * Poll interval for the playback position of the loaded row; the heard arc animates between these
 * ticks.
 */
private const val ROW_PLAY_TICK_MS = 500L

@Composable
private fun lengthText(seconds: Long): String {
    val hm = hoursMinutes(seconds)
    return when {
        // Under an hour the minute count is raised to at least 1, so a very short episode reads as
        // one minute rather than zero.
        hm.h == 0 -> OcStr.show_min.ocString(hm.m.coerceAtLeast(1).toString())
        // Whole hours drop the minute part, so h=2, m=0 gives the hours-only string.
        hm.m == 0 -> OcStr.show_hr.ocString(hm.h.toString())
        else -> OcStr.show_hr_min.ocString(hm.h.toString(), hm.m.toString())
    }
}

/**
 * Converts milliseconds to whole seconds by truncation, then floors the value at 60. For example,
 * 12_000 ms becomes 12 s and then 60 s, so anything under a minute left still reads as one minute.
 */
@Composable
private fun leftText(leftMs: Long): String =
    OcStr.show_page_left.ocString(lengthText((leftMs / 1000).coerceAtLeast(60)))

/**
 * Meta line under an episode title: the tag (trailer, bonus or season/episode),
 * the date, the play status or length, and the download text, joined by [SEP].
 * Null when none of them is present.
 */
@Composable
fun rowMetaLine(
    episode: CatalogEpisode,
    state: EpisodeState,
    series: Boolean,
    downloadText: String?,
    date: String?,
): String? {
    val meta = episodeMeta(episode)
    // Order matters: trailer and bonus tags show even when series is false, while season and
    // episode numbers show only for series. A season without a number gives no tag.
    val tag = when {
        meta.kind == EpisodeKind.TRAILER -> OcStr.show_trailer.ocString()
        meta.kind == EpisodeKind.BONUS -> OcStr.show_bonus.ocString()
        !series -> null
        meta.season != null && meta.number != null ->
            OcStr.show_season_ep.ocString(meta.season.toString(), meta.number.toString())
        meta.number != null -> OcStr.show_ep.ocString(meta.number.toString())
        else -> null
    }
    // A missing or non-positive duration leaves the length out, not "0 min".
    val length = meta.seconds?.takeIf { it > 0 }?.let { lengthText(it) }
    // Played replaces the length with the played text. InProgress prefers the time left and falls
    // back to the length when leftMs is null.
    val status = when (state) {
        EpisodeState.Played -> OcStr.show_page_played.ocString()
        is EpisodeState.InProgress -> state.leftMs?.let { leftText(it) } ?: length
        EpisodeState.Unplayed -> length
    }
    // Null parts are dropped before joining. When all four are null, the empty join result is
    // mapped to null so callers can skip the line.
    return listOfNotNull(tag, date, status, downloadText)
        .joinToString(SEP) { it }
        .ifEmpty { null }
}

// --- Current-episode play bar -----------------

/** Live playback state for the row of [itemId], or null when there is no
 *  playback or this row isn't the loaded episode. The position is polled
 *  every [ROW_PLAY_TICK_MS] while the row is the loaded one. */
@Composable
fun rememberRowPlay(itemId: String?): RowPlay? {
    // With no playback provider in the composition, no row is treated as playing.
    val playback = LocalPlayback.current ?: return null
    val now = playback.now
    // The loaded id comes from now.mediaId when now is present, otherwise from playingId. Only the
    // row whose itemId matches gets a RowPlay.
    if (itemId == null || (now?.mediaId ?: playback.playingId) != itemId) return null
    // A zero or negative duration is treated as unknown, which keeps it out of the division below.
    val durationMs = now?.durationMs?.takeIf { it > 0 }
    // Keyed on itemId so a reused row does not carry another episode's position. It is seeded with
    // the current position so the first frame is correct before the loop ticks.
    var position by remember(itemId) { mutableLongStateOf(playback.positionMs()) }
    // Restarts when the id or the playing flag changes, so a pause or resume re-reads the position
    // at once. When this function returns null early, the effect leaves composition and its loop
    // is cancelled.
    LaunchedEffect(itemId, now?.playing) {
        while (true) {
            position = playback.positionMs()
            delay(ROW_PLAY_TICK_MS)
        }
    }
    // Buffering counts as active, so the pause label and sound bars stay up while the stream
    // stalls.
    val active = now?.playing == true || now?.buffering == true
    // Example: position 30_000 and duration 120_000 give fraction 0.25 and leftMs 90_000. An
    // unknown duration gives fraction 0 and leftMs null.
    return RowPlay(
        playing = active,
        fraction = if (durationMs != null)
            (position.toFloat() / durationMs).coerceIn(0f, 1f) else 0f,
        leftMs = durationMs?.let { (it - position).coerceAtLeast(0L) },
    )
}

/**
 * When off, the same modifier is returned unchanged and nothing is drawn.
 */
internal fun Modifier.nowBand(on: Boolean, accent: Color) = if (!on) this else drawBehind {
    drawNowBand(accent)
}

/**
 * Three animated bars, each starting its bounce at a different offset.
 */
@Composable
private fun SoundBars(color: Color, modifier: Modifier = Modifier) {
    val transition = rememberInfiniteTransition(label = "bars")
    // Each bar moves between 30% and full height over 520 ms and then reverses. The 0, 180 and 360
    // ms start offsets keep the bars out of step.
    val heights = listOf(0, 180, 360).map { offset ->
        transition.animateFloat(
            0.3f,
            1f,
            infiniteRepeatable(tween(520, easing = FastOutSlowInEasing), RepeatMode.Reverse, StartOffset(offset)),
            label = "bar",
        )
    }
    // The State objects themselves are passed, so their values are read in the draw phase and each
    // frame redraws without recomposing.
    Canvas(modifier = modifier) {
        drawSoundBars(heights, color)
    }
}

/** Round play button for a row; shows the now-playing ring instead when [now] is set. */
@Composable
fun PlayRing(
    title: String,
    state: EpisodeState,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    now: RowPlay? = null,
) {
    val colors = MaterialTheme.colorScheme
    // While this row is the loaded one, NowRing replaces the whole control; state and onClick are
    // not used in that case.
    if (now != null) {
        NowRing(title, now, modifier)
        return
    }
    // The spoken label includes the time left only when an in-progress episode knows it.
    val label = when (state) {
        EpisodeState.Unplayed -> ocString(OcStr.home_play_item, title)
        is EpisodeState.InProgress ->
            state.leftMs?.let { ocString(OcStr.show_page_play_left, title, leftText(it)) }
                ?: ocString(OcStr.home_play_item, title)
        EpisodeState.Played -> ocString(OcStr.show_page_play_again, title)
    }
    // Played episodes use the dimmer outline variant for the track and onSurfaceVariant for the
    // check.
    val track = if (state == EpisodeState.Played) colors.outlineVariant else colors.outline
    val arc = colors.primary
    val mark = if (state == EpisodeState.Played) colors.onSurfaceVariant else colors.onBackground
    // Only InProgress contributes an arc; played and unplayed rings show the bare track.
    val progress = (state as? EpisodeState.InProgress)?.fraction ?: 0f
    val stroke = with(LocalDensity.current) { 3.dp.toPx() }
    Box(
        modifier = modifier
            .size(OcDimens.minTouch)
            .clip(CircleShape)
            .ocClickable(label, Role.Button, onClick),
        contentAlignment = Alignment.Center,
    ) {
        Canvas(Modifier.fillMaxSize()) {
            drawPlayRing(stroke, track, progress, arc, state, mark)
        }
        // Played rows show the check drawn by drawPlayRing instead of a play icon.
        if (state != EpisodeState.Played) {
            Icon(ocIcon(OcIcon.play), null, Modifier.size(OcDimens.icon * 2 / 3), mark)
        }
    }
}

// The "now playing" ring for a show row: a tappable circle that toggles
// playback, with a progress ring and halo on a canvas, and sound bars while
// playing or a play icon otherwise.
@Composable
private fun NowRing(
    title: String,
    now: RowPlay,
    modifier: Modifier,
) {
    val colors = MaterialTheme.colorScheme
    val playback = LocalPlayback.current
    val accent = colors.primary
    // The label follows the toggle's effect: pause while active, resume otherwise.
    val label = ocString(if (now.playing) OcStr.show_page_pause_item else OcStr.show_page_resume_item, title)
    // Animates toward each new polled fraction over 450 ms, so the arc glides between the 500 ms
    // position updates.
    val heard = animateFloatAsState(now.fraction, tween(450), label = "heard")
    // While playing, the halo alpha pulses between 0.10 and 0.26 every 1400 ms. When paused, it
    // rests at 0.08.
    val halo =
        if (now.playing) {
            rememberInfiniteTransition(label = "halo").animateFloat(
                initialValue = 0.10f,
                targetValue = 0.26f,
                animationSpec = infiniteRepeatable(tween(1400, easing = FastOutSlowInEasing), RepeatMode.Reverse),
                label = "glow",
            ).value
        } else {
            0.08f
        }
    val stroke = with(LocalDensity.current) { 3.dp.toPx() }
    Box(
        modifier =
            modifier
                .size(OcDimens.minTouch)
                .clip(CircleShape)
                .ocClickable(label, Role.Button, remember(playback) { { playback?.toggle() } })
                .ocTestId("show.row.now"),
        contentAlignment = Alignment.Center,
    ) {
        Canvas(Modifier.fillMaxSize()) {
            // Track ring, full perimeter, then the heard arc clockwise from 12
            // o'clock.
            val s = Stroke(width = stroke, cap = StrokeCap.Round)
            drawCircle(accent.copy(alpha = 0.15f), style = s)
            // At zero progress the arc is skipped so a round cap does not draw a stray dot.
            if (heard.value > 0f) {
                drawArc(
                    color = accent,
                    startAngle = -90f,
                    sweepAngle = 360f * heard.value,
                    useCenter = false,
                    style = s,
                )
            }
            // The halo fill is drawn last as a translucent disc over the full circle.
            drawCircle(accent.copy(alpha = halo))
        }
        // Active rows show the bouncing bars; a paused row shows a play icon in the accent colour.
        if (now.playing) SoundBars(accent, Modifier.size(15.dp, 14.dp)) else {
            Icon(
                ocIcon(OcIcon.play),
                null,
                Modifier.size(OcDimens.icon * 2 / 3),
                tint = accent,
            )
        }
    }
}

// Drawing helpers and swipe handling used by the show row: the now-playing band,
// the sound bars, the play ring, the now ring and the swipe callbacks.

/** Accent gradient wash with a rounded stripe on the leading edge. */
@Suppress("MagicNumber", "LongParameterList")
internal fun DrawScope.drawNowBand(accent: Color) {
    // In right-to-left layouts both the gradient and the stripe are mirrored, so the strong end
    // stays on the leading edge.
    val rtl = layoutDirection == LayoutDirection.Rtl
    drawRect(
        Brush.horizontalGradient(
            listOf(accent.copy(alpha = 0.16f), accent.copy(alpha = 0.03f)).let {
                if (rtl) it.reversed() else it
            },
        ),
    )
    // The stripe is 3 dp wide and runs from 18% to 82% of the row height (0.18 + 0.64).
    val stripe = 3.dp.toPx()
    drawRoundRect(
        color = accent,
        topLeft = Offset(if (rtl) size.width - stripe else 0f, size.height * 0.18f),
        size = Size(stripe, size.height * 0.64f),
        cornerRadius = CornerRadius(stripe / 2),
    )
}

/** Equalizer bars, each scaled by its column's current normalized height. */
@Suppress("MagicNumber")
internal fun DrawScope.drawSoundBars(
    heights: List<State<Float>>,
    color: Color,
) {
    // The width is split into five equal slots: bar, gap, bar, gap, bar. Index × 2 places three
    // bars at slots 0, 2 and 4.
    val barWidth = size.width / 5f
    heights.forEachIndexed { index, h ->
        val barHeight = size.height * h.value
        drawRoundRect(
            color = color,
            topLeft = Offset(barWidth * 2 * index, size.height - barHeight),
            size = Size(barWidth, barHeight),
            cornerRadius = CornerRadius(barWidth / 2),
        )
    }
}

/** Track circle, progress arc and, once played, a check mark. */
@Suppress("MagicNumber")
internal fun DrawScope.drawPlayRing(
    stroke: Float,
    track: Color,
    fraction: Float,
    arc: Color,
    state: EpisodeState,
    mark: Color,
) {
    // The inset is half the stroke plus 3 dp, keeping the stroke inside the canvas. At 2x density
    // with a 96 px box, the stroke is 6 px, the inset is 9 and arcSize is 78 px.
    val inset = stroke / 2f + 3.dp.toPx()
    val arcSize = Size(size.width - inset * 2, size.height - inset * 2)
    // Centred by default with radius arcSize/2, so the track lines up with the arc drawn in the
    // inset box.
    drawCircle(
        color = track,
        radius = arcSize.width / 2f,
        style = Stroke(width = stroke),
    )
    if (fraction > 0f) {
        drawArc(
            color = arc,
            startAngle = -90f, // clock position: 12 o'clock
            sweepAngle = 360f * fraction,
            useCenter = false,
            topLeft = Offset(inset, inset),
            size = arcSize,
            style = Stroke(width = stroke, cap = StrokeCap.Round),
        )
    }
    if (state == EpisodeState.Played) {
        // The check points are fractions of the width used for both axes, which matches the square
        // box from size(OcDimens.minTouch).
        val side = size.width
        val check = Path().apply {
            moveTo(side * 0.32f, side * 0.52f)
            lineTo(side * 0.45f, side * 0.65f)
            lineTo(side * 0.69f, side * 0.38f)
        }
        drawPath(
            path = check,
            color = mark,
            style = Stroke(width = stroke * 0.8f, cap = StrokeCap.Round),
        )
    }
}

/** Now-playing ring: a progress arc that always shows at least 2%. */
@Suppress("MagicNumber")
internal fun DrawScope.drawNowRing(
    stroke: Float,
    accent: Color,
    halo: Float,
    shown: State<Float>,
) {
    val inset = stroke / 2f + 3.dp.toPx()
    val arcSize = Size(size.width - inset * 2, size.height - inset * 2)
    // Soft halo fill plus a steady tonal ring under the progress arc.
    drawCircle(
        color = accent.copy(alpha = halo),
        radius = arcSize.width / 2f - stroke / 2f,
    )
    drawCircle(
        color = accent.copy(alpha = 0.28f),
        radius = arcSize.width / 2f,
        style = Stroke(width = stroke),
    )
    // The 0.02 floor gives a minimum sweep of 7.2 degrees, so a just-started episode still shows a
    // mark at 12 o'clock.
    drawArc(
        color = accent,
        startAngle = -90f, // clock position: 12 o'clock
        sweepAngle = 360f * shown.value.coerceAtLeast(0.02f),
        useCenter = false,
        topLeft = Offset(inset, inset),
        size = arcSize,
        style = Stroke(width = stroke, cap = StrokeCap.Round),
    )
}

/** Runs the swipe action and returns false so the row is never dismissed. */
internal fun episodeRowSwipe(
    playable: Boolean,
    latestPlayNext: () -> Unit,
    latestMark: () -> Unit,
    value: SwipeToDismissBoxValue,
): Boolean {
    // A start-to-end swipe queues play next only for playable episodes. An end-to-start swipe
    // always marks. Returning false rejects the dismissed value, so the row slides back.
    when (value) {
        SwipeToDismissBoxValue.StartToEnd -> if (playable) latestPlayNext()
        SwipeToDismissBoxValue.EndToStart -> latestMark()
        SwipeToDismissBoxValue.Settled -> {}
    }
    return false
}

/** Scales the swipe distance to 30%. */
internal fun episodeRowSwipeOffset(distance: Float): Float = distance * 0.3f

/** The row content revealed behind a swipe: secondary container in the start→end (play next)
 *  swipe direction and tertiary container for end→start (mark played), label at the corresponding
 *  end with the matching action icon. */
@Composable
internal fun RowScope.SwipeActionRow(
    swipe: SwipeToDismissBoxState,
    playNext: String,
    markLabel: String,
    colors: ColorScheme,
) {
    // The reveal colour, content order and alignment all follow the direction the row is being
    // dragged.
    val startToEnd = swipe.dismissDirection == SwipeToDismissBoxValue.StartToEnd
    Row(
        modifier =
            Modifier
                .fillMaxSize()
                .background(
                    if (startToEnd) colors.secondaryContainer else colors.tertiaryContainer,
                ).padding(horizontal = OcDimens.screenPadding),
        horizontalArrangement =
            Arrangement.spacedBy(
                OcDimens.smallGap,
                alignment = if (startToEnd) Alignment.Start else Alignment.End,
            ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val onContainer = if (startToEnd) colors.onSecondaryContainer else colors.onTertiaryContainer
        // The queue icon leads the text on the start side, and the check icon trails it on the end
        // side, so each icon sits at the edge the swipe uncovers.
        if (startToEnd) {
            Icon(ocIcon(OcIcon.queue), contentDescription = null, tint = onContainer)
        }
        Text(
            if (startToEnd) playNext else markLabel,
            color = onContainer,
            style = MaterialTheme.typography.labelLarge,
        )
        if (!startToEnd) {
            Icon(ocIcon(OcIcon.check_filled), contentDescription = null, tint = onContainer)
        }
    }
}

/** Custom accessibility actions for an episode row. Play next and add to queue are offered only
 *  when the episode is [playable]; download only when [canDownload]; [goToShow] only when a
 *  [lead] is present; remove-from-saved only when [removeSaved] is given. */
internal fun SemanticsPropertyReceiver.episodeActions(
    playable: Boolean,
    playNext: String,
    addQueue: String,
    markLabel: String,
    canDownload: Boolean,
    downloadLabel: String,
    lead: EpisodeLead?,
    goToShow: String,
    removeSaved: ((CatalogEpisode) -> Unit)?,
    removeSavedLabel: String,
    onPlayNext: () -> Unit,
    onAdd: () -> Unit,
    onMark: () -> Unit,
    onDownload: () -> Unit,
    episode: CatalogEpisode,
) {
    // Each action runs its callback and returns true to report it handled. Mark is the only action
    // always offered.
    customActions =
        buildList {
            if (playable) {
                add(CustomAccessibilityAction(playNext) { onPlayNext(); true })
                add(CustomAccessibilityAction(addQueue) { onAdd(); true })
            }
            add(CustomAccessibilityAction(markLabel) { onMark(); true })
            if (canDownload) {
                add(CustomAccessibilityAction(downloadLabel) { onDownload(); true })
            }
            // Captures lead, so the action calls goToShow on the lead that was present when
            // semantics were built.
            if (lead != null) add(CustomAccessibilityAction(goToShow) { lead.goToShow(); true })
            if (removeSaved != null) {
                add(CustomAccessibilityAction(removeSavedLabel) { removeSaved(episode); true })
            }
        }
}

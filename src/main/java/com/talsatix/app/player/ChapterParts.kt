package com.talsatix.app.player

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocClickable
import com.talsatix.app.theme.ocTestId
import com.talsatix.app.ui.Artwork
import com.talsatix.shared.player.BackPill
import com.talsatix.shared.player.chapterAt
import com.talsatix.shared.player.chapterSegments
import com.talsatix.shared.player.crossedStart
import com.talsatix.shared.player.progress
import com.talsatix.shared.player.remainingMs
import com.talsatix.shared.player.NowState
import com.talsatix.shared.show.EpisodeChapter
import com.talsatix.ui.icons.OcIcon
import com.talsatix.ui.icons.ocIcon
import com.talsatix.ui.locale.LocalOcLocale
import com.talsatix.ui.log.UiLog
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

import kotlin.math.max
import kotlin.math.min
import androidx.compose.material3.SliderState
import androidx.compose.runtime.SideEffect

private const val TAG = "OcNowPlaying"
private val SegmentGap = 3.dp
private val SegmentCorner = 3.dp

/** Segments narrower than this are drawn without the gap cut. */
private val SegmentMin = 4.dp

/** Height of the drawn track. */
private val TrackHeight = 6.dp

/** Thumb diameter. */
private val ThumbSize = 16.dp

/** Opacity of a disabled control. */
const val DISABLED_ALPHA = 0.38f

/** Gap positions (ms) drawn as marks on the seek bar; empty draws none. */
val LocalSeekGaps = compositionLocalOf<List<Long>> { emptyList() }

/** Width of a gap mark. */
private val GapMarkWidth = 3.dp

/** Height of a gap mark, capped at the canvas height. */
private val GapMarkHeight = 20.dp

/** Horizontal pitch of the waveform bars. */
private val BarPitch = 4.dp

/** Space between neighbouring waveform bars. */
private val WaveGap = 1.dp

/** Minimum height of a waveform bar. */
private val WaveMin = 2.dp

/** Width of the chapter marks drawn over the waveform. */
private val WaveMark = 2.dp

/**
 * The seek bar. Dragging reports the fraction through onScrub; on release onDone gets the
 * position from before the drag. Chapters split the track into segments; with peaks, and when
 * not live, a waveform is drawn instead of the plain track.
 */
@Composable
fun SegmentedSeekBar(
    now: NowState,
    positionMs: Long,
    chapters: List<EpisodeChapter>,
    scrub: Float?,
    onScrub: (Float) -> Unit,
    onDone: (Long) -> Unit,
    peaks: FloatArray? = null,
) {
    val duration = now.durationMs
    val gapMarks = LocalSeekGaps.current
    val pieces = remember(chapters, duration) { chapterSegments(chapters, duration) }
    // A drag in progress wins over playback. With no duration, progress is null and the bar sits
    // at 0.
    val raw = scrub ?: (progress(positionMs, duration) ?: 0f)
    // While scrubbing, the shown time follows the drag.
    val shownMs = if (scrub != null && duration != null) (scrub * duration).toLong() else positionMs
    val loc = LocalOcLocale.current
    // The clock reference is reused until the locale changes.
    val clock = remember(loc) { loc::clock }
    val seek = ocString(OcStr.np_seek)
    val elapsed = clock(shownMs)
    // With no known duration there is no remaining time, and the right-hand text stays empty.
    val left = remainingMs(shownMs, duration)?.let { clock(it) } ?: ""
    val leftText = if (left.isEmpty()) "" else ocString(OcStr.np_time_left, left)
    val elapsedLabel = ocString(OcStr.np_elapsed) + ": " + elapsed
    val remainingLabel = ocString(OcStr.np_remaining) + ": " + left
    // A negative index means no chapter holds this position, and the spoken state then leaves the
    // chapter out.
    val active = chapterAt(chapters, shownMs)
    // Spoken state of the bar: the times, plus the chapter when one is current.
    val spoken =
        if (duration == null) {
            // With no duration the bar is disabled and gets no state description.
            null
        } else if (pieces.isNotEmpty() && active >= 0) {
            // The chapter number is spoken one-based.
            ocString(
                OcStr.np_seek_state_chapter,
                elapsed,
                clock(duration),
                (active + 1).toString(),
                chapters.size.toString(),
                chapters[active].title,
            )
        } else {
            ocString(OcStr.np_seek_state, elapsed, clock(duration))
        }
    // Keyed on the counts, so this logs only when they change, not on every recomposition.
    LaunchedEffect(pieces.size, chapters.size) {
        UiLog.i(TAG, "seek segments=${pieces.size} chapters=${chapters.size}")
    }
    val haptic = LocalHapticFeedback.current
    // Position when the drag started; -1 when no drag is running.
    var dragStartMs by remember { mutableLongStateOf(-1L) }
    // Last dragged position, used to find chapter starts crossed by the drag.
    var lastDragMs by remember { mutableLongStateOf(0L) }
    val colors = MaterialTheme.colorScheme
    val segPlayed = colors.primary
    val segTrack = colors.surfaceVariant
    val density = LocalDensity.current
    // The slider's state follows the shown position; drags come back through onValueChange.
    val sliderState = remember { SliderState(value = raw) }
    SideEffect { sliderState.value = raw }
    Column(Modifier.fillMaxWidth()) {
        Slider(
            state = sliderState,
            onValueChange = { scrubbedTo: Float ->
                val durMs = duration ?: 0L
                val currentMs = (scrubbedTo * durMs).toLong()
                if (scrub == null) {
                    // The first value change of a drag arrives while scrub is still null, so this
                    // is the only point where the position from before the drag can be captured.
                    // Later changes see scrub set by onScrub and leave it alone.
                    dragStartMs = positionMs
                    lastDragMs = positionMs
                }
                // One tick when the drag crosses a chapter start.
                if (pieces.isNotEmpty()) {
                    // The span runs from the last reported drag position to the new one, so a fast
                    // drag that skips a start still ticks. Each value change gives at most one
                    // tick.
                    crossedStart(chapters, lastDragMs, currentMs)?.let { boundary ->
                        haptic.performHapticFeedback(HapticFeedbackType.SegmentTick)
                        UiLog.i(TAG, "seek tick boundary=$boundary")
                    }
                }
                lastDragMs = currentMs
                onScrub(scrubbedTo)
            },
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(OcDimens.seek)
                    .semantics {
                        contentDescription = seek
                        spoken?.let { stateDescription = it }
                    },
            enabled = duration != null,
            onValueChangeFinished = {
                // Report the position from before the drag, then clear it.
                val start = if (dragStartMs >= 0) dragStartMs else positionMs
                dragStartMs = -1L
                onDone(start)
            },
            thumb = {
                Box(
                    Modifier
                        .size(ThumbSize)
                        .clip(CircleShape)
                        .background(colors.onSurface),
                )
            },
            track = { sliderState ->
                val bounds = pieces.map { it.start to it.end }
                Box(Modifier.fillMaxSize()) {
                    val peaksNow = peaks
                    // Live streams, and missing or empty peaks, always get the plain segmented
                    // track.
                    if (peaksNow != null && peaksNow.isNotEmpty() && !now.kind.isLive) {
                        WaveTrack(
                            sliderState,
                            peaksNow,
                            bounds,
                            segPlayed,
                            segTrack,
                            colors.outline,
                            with(density) { SegmentGap.toPx() },
                        )
                    } else {
                        SeekTrack(
                            sliderState,
                            bounds,
                            segPlayed,
                            segTrack,
                            with(density) { SegmentGap.toPx() },
                            with(density) { SegmentMin.toPx() },
                        )
                    }
                    // A positive duration is required: GapMarks divides by it.
                    if (gapMarks.isNotEmpty() && duration != null && duration > 0) {
                        GapMarks(gapMarks, duration, colors.error)
                    }
                }
            },
        )
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text(
                text = elapsed,
                modifier =
                    Modifier.semantics {
                        contentDescription = elapsedLabel
                    },
                color = colors.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            Text(
                text = leftText,
                modifier =
                    Modifier.semantics {
                        contentDescription = remainingLabel
                    },
                color = colors.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * The plain track: every segment in the rest colour, then the same segments clipped to the
 * played fraction in the played colour.
 */
@Composable
private fun SeekTrack(
    state: androidx.compose.material3.SliderState,
    pieces: List<Pair<Float, Float>>,
    played: androidx.compose.ui.graphics.Color,
    track: androidx.compose.ui.graphics.Color,
    gapPx: Float,
    minPx: Float,
) {
    val span = state.trackRange.endInclusive - state.trackRange.start
    // The thumb position as a fraction of the slider range. An empty range gives 0 rather than
    // dividing by zero. In 0..1 a value of 0.25 gives 0.25.
    val frac = if (span > 0f) ((state.value - state.trackRange.start) / span).coerceIn(0f, 1f) else 0f
    Canvas(Modifier.fillMaxSize()) {
        val w = size.width
        val barH = TrackHeight.toPx()
        val y = (size.height - barH) / 2f
        val rr = CornerRadius(SegmentCorner.toPx())
        // With no chapters the whole width is one bar. With pieces (0, 0.5) and (0.5, 1), w = 200
        // and gapPx = 3, the cuts are (0, 97) and (100, 200). A segment narrower than minPx keeps
        // its full width, so it does not vanish into the gap.
        val cuts = if (pieces.isEmpty()) listOf(0f to w) else pieces.mapIndexed { index, (a, b) ->
            val x0 = a * w
            val x1 = b * w
            val shut = (x1 - x0) < minPx
            val stub = index < pieces.lastIndex && !shut
            // All segments but the last and the narrow ones end a gap before the next one.
            x0 to if (stub) (x1 - gapPx).coerceAtLeast(x0) else x1
        }
        // Inactive layer.
        cuts.forEach { (x0, x1) -> drawBar(x0, x1, y, barH, rr, track) }
        // Played layer: same cuts, clipped to the played fraction.
        clipRect(0f, 0f, frac * w, size.height) {
            cuts.forEach { (x0, x1) -> drawBar(x0, x1, y, barH, rr, played) }
        }
    }
}

/**
 * The waveform track: peak bars in the rest colour, the played part clipped over them, and a
 * mark at every chapter start. Bars touching a chapter start are left out.
 */
@Composable
private fun WaveTrack(
    state: androidx.compose.material3.SliderState,
    peaks: FloatArray,
    pieces: List<Pair<Float, Float>>,
    played: androidx.compose.ui.graphics.Color,
    rest: androidx.compose.ui.graphics.Color,
    mark: androidx.compose.ui.graphics.Color,
    gapPx: Float,
) {
    val span = state.trackRange.endInclusive - state.trackRange.start
    // Same fraction as in SeekTrack: an empty range gives 0.
    val frac = if (span > 0f) ((state.value - state.trackRange.start) / span).coerceIn(0f, 1f) else 0f
    // x fractions where one chapter ends and the next begins; the first piece starts no cut.
    val cutFractions = pieces.drop(1).map { it.first }
    Canvas(Modifier.fillMaxSize()) {
        val w = size.width
        val h = size.height
        // There is at least one bar, so the divisions by barCount below never hit zero. There is
        // at most one bar per peak. At 400 px and an 8 px pitch that is 50 bars, or 30 if there
        // are only 30 peaks.
        val barCount = waveBarCount(w, BarPitch.toPx(), peaks.size)
        val bins = waveBars(peaks, barCount)
        // Never thinner than 1 px, even when the pitch is smaller than the gap.
        val barW = (w / barCount - WaveGap.toPx()).coerceAtLeast(1f)
        val minBar = WaveMin.toPx()
        val rr = CornerRadius(barW / 2f)
        val markW = WaveMark.toPx()
        fun layer(color: androidx.compose.ui.graphics.Color) {
            for (i in 0 until barCount) {
                val x = i * w / barCount
                // No bar straddles a chapter cut.
                if (cutFractions.any { s -> x + barW > s * w - gapPx && x < s * w + gapPx }) continue
                // Quiet spans still show a bar of minBar. The bins are clamped to 0..1, so a bar
                // reaches at most the full height.
                val barH = max(minBar, bins[i] * h)
                drawRoundRect(
                    color = color,
                    topLeft = Offset(x, (h - barH) / 2f),
                    size = Size(barW, barH),
                    cornerRadius = rr,
                )
            }
        }
        layer(rest)
        // The played layer is the same bars clipped to the played width, so the colours switch at
        // the thumb even inside a bar.
        clipRect(0f, 0f, frac * w, h) { layer(played) }
        // Chapter marks, drawn over the bars.
        for (f in cutFractions) {
            // The mark is centred on the cut.
            drawRect(mark, topLeft = Offset(f * w - markW / 2f, 0f), size = Size(markW, h))
        }
    }
}

/** Rounded marks at each gap position along the track. */
@Composable
private fun GapMarks(
    gaps: List<Long>,
    durationMs: Long,
    color: androidx.compose.ui.graphics.Color,
) {
    Canvas(Modifier.fillMaxSize()) {
        val markW = GapMarkWidth.toPx()
        // On a short canvas the mark takes the full height.
        val markH = min(GapMarkHeight.toPx(), size.height)
        for (atMs in gaps) {
            // Positions outside 0..duration are pinned to the ends of the track.
            val x = (atMs.coerceIn(0L, durationMs).toFloat() / durationMs) * size.width
            // Clamped inside the track so a mark at either end draws whole.
            val left = x.coerceIn(0f, size.width - markW)
            drawRoundRect(
                color = color,
                topLeft = Offset(left, (size.height - markH) / 2f),
                size = Size(markW, markH),
                cornerRadius = CornerRadius(markW / 2f),
            )
        }
    }
}

/** How many bars fit the width at the given pitch: at most one per bin, at least one. */
fun waveBarCount(widthPx: Float, pitchPx: Float, bins: Int): Int = min(bins, (widthPx / pitchPx).toInt()).coerceAtLeast(1)

/** Fits count bars to the peaks: each bar is the maximum of its span, clamped to 0..1. */
fun waveBars(peaks: FloatArray, count: Int): FloatArray {
    val out = FloatArray(count)
    for (i in 0 until count) {
        // Bar i covers the peaks from i*size/count up to (i+1)*size/count. The product is taken as
        // Long so large arrays do not overflow Int. With 10 peaks and 4 bars the spans are [0,2),
        // [2,5), [5,7) and [7,10).
        val from = (i.toLong() * peaks.size / count).toInt()
        // Each span holds at least one peak even when count exceeds peaks.size. The loop below
        // bounds it by peaks.size, so bars past the end read 0.
        val to = maxOf(from + 1, (((i + 1).toLong() * peaks.size) / count).toInt())
        // Starting at 0 means negative peaks, and bars with no peaks, come out as 0.
        var m = 0f
        for (j in from until minOf(to, peaks.size)) if (peaks[j] > m) m = peaks[j]
        out[i] = m.coerceIn(0f, 1f)
    }
    return out
}

/** One rounded bar from x0 to x1; nothing is drawn when it has no width. */
private fun DrawScope.drawBar(
    x0: Float,
    x1: Float,
    top: Float,
    h: Float,
    corner: CornerRadius,
    color: Color,
) {
    // A cut can end at its own start when the gap is at least the segment width, and this skips
    // it.
    if (x1 <= x0) return
    drawRoundRect(
        color = color,
        topLeft = Offset(x0, top),
        size = Size(x1 - x0, h),
        cornerRadius = corner,
    )
}

/** Previous or next chapter button. */
@Composable
fun ChapterButton(
    previous: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // The test ids differ by direction so tests can target each button.
    StepButton(
        if (previous) OcIcon.chapter_previous else OcIcon.chapter_next,
        ocString(if (previous) OcStr.np_prev_chapter else OcStr.np_next_chapter),
        enabled = enabled,
        testId = if (previous) "np.prev" else "np.next",
        onClick = onClick,
    )
}

/**
 * Round icon button. When disabled it is not clickable, is announced as disabled and its
 * icon is dimmed.
 */
@Composable
fun StepButton(
    icon: OcIcon,
    label: String,
    enabled: Boolean,
    testId: String? = null,
    onClick: () -> Unit,
) {
    val size = OcDimens.minTouch
    Box(
        modifier =
            Modifier
                .let { if (testId != null) it.ocTestId(testId) else it }
                .size(size)
                .clip(CircleShape)
                .let {
                    // A disabled button has no click handler, but still carries its label and the
                    // disabled state for accessibility.
                    if (enabled) {
                        it.ocClickable(label, Role.Button, onClick)
                    } else {
                        // Merging makes the box and its icon one node, announced once.
                        it.semantics(mergeDescendants = true) {
                            contentDescription = label
                            disabled()
                        }
                    }
                },
        contentAlignment = Alignment.Center,
    ) {
        // The icon has no description of its own; the surrounding box carries the label.
        Icon(
            painter = ocIcon(icon),
            contentDescription = null,
            modifier =
                Modifier
                    .size(OcDimens.icon)
                    .alpha(if (enabled) 1f else DISABLED_ALPHA),
            tint = MaterialTheme.colorScheme.onBackground,
        )
    }
}

/** Chip that returns playback to the position held by the back pill. */
@Composable
fun BackPillChip(
    pill: BackPill,
    onClick: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    // The label names the time playback would return to.
    val label = ocString(OcStr.np_back_to, LocalOcLocale.current.clock(pill.returnMs))
    Box(
        Modifier.ocClickable(label, Role.Button, onClick),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            Modifier
                .height(OcDimens.nowPill)
                .clip(RoundedCornerShape(OcDimens.cardCorner))
                .background(colors.secondaryContainer)
                .padding(horizontal = OcDimens.screenPadding),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = label,
                color = colors.onSecondaryContainer,
                style = MaterialTheme.typography.labelLarge,
                maxLines = 1,
            )
        }
    }
}

/**
 * One chapter row: tapping plays the chapter, the current one is marked, and a link button
 * shows when the chapter has a URL.
 */
@Composable
fun EpisodeChapterRow(
    chapter: EpisodeChapter,
    current: Boolean,
    onPlay: () -> Unit,
    onLink: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    val playLabel = ocString(OcStr.np_chapter_play, chapter.title)
    val nowLabel = ocString(OcStr.np_chapter_now)
    // The current chapter is announced as selected.
    val nodeSem = if (current) Modifier.semantics {
        selected = true
        stateDescription = nowLabel
    } else Modifier
    Row(
        Modifier.fillMaxWidth().padding(horizontal = OcDimens.screenPadding),
        horizontalArrangement = Arrangement.spacedBy(OcDimens.gap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Selection and the state text sit on the clickable part only, so the link button is not
        // announced as selected.
        Row(
            Modifier.weight(1f)
                .ocClickable(playLabel, Role.Button, onPlay)
                .ocTestId("row")
                .then(nodeSem),
            horizontalArrangement = Arrangement.spacedBy(OcDimens.gap),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Artwork takes room only when the chapter has an image.
            chapter.imageUrl?.let { art ->
                Artwork(
                    art, null,
                    Modifier.size(OcDimens.minTouch).clip(RoundedCornerShape(OcDimens.smallGap)),
                )
            }
            Column(Modifier.weight(1f)) {
                Text(
                    chapter.title,
                    color = if (current) colors.primary else colors.onBackground,
                    style = MaterialTheme.typography.titleSmall,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                )
                if (current) {
                    Text(nowLabel, color = colors.primary, style = MaterialTheme.typography.labelMedium)
                }
            }
            Text(
                LocalOcLocale.current.clock(chapter.startMs),
                color = if (current) colors.primary else colors.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // The link button is shown only when the chapter has a URL.
        if (chapter.url != null) {
            GlyphButton(
                OcIcon.share, ocString(OcStr.np_chapter_link, chapter.title), onLink,
            )
        }
    }
}

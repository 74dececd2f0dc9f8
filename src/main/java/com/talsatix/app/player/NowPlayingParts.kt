package com.talsatix.app.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp

import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocClickable
import com.talsatix.shared.player.minutesLeft
import com.talsatix.shared.player.NowPage
import com.talsatix.shared.player.NowState
import com.talsatix.shared.player.PlayableKind
import com.talsatix.shared.station.TrackRow
import com.talsatix.shared.video.videoIdOrNull
import com.talsatix.ui.icons.OcIcon
import com.talsatix.ui.icons.ocIcon
import com.talsatix.ui.strings.OcStr

import kotlin.math.abs

/**
 * The controls a surface shows, derived from the playback snapshot alone.
 * Live playback gets no speed, skips or episode stepping.
 */
fun controlsFor(now: NowState): NpControls {
    // Under live every flag after the first is false; speed also needs speedAllowed.
    val live = now.kind.isLive
    return NpControls(
        live,
        !live && now.speedAllowed,
        !live,
        !live,
        !live,
    )
}

/**
 * Did the visible list actually change under Now Playing?
 *
 * A single index step inside a list of the same size is browsing (prev/next),
 * not a new list. A first state after none always counts as a new list.
 */
fun newListStarted(prev: NowState?, next: NowState?): Boolean {
    // No next state never starts a list. A first state after none always does, and the same media
    // id never does.
    if (next == null) return false
    if (prev == null) return true
    if (prev.mediaId == next.mediaId) return false
    // Moving exactly one index with an unchanged count counts as browsing; 3 to 4 in a list of 10
    // is not a new list, 3 to 5 or a count change is.
    val step = abs(next.index - prev.index) == 1 && next.count == prev.count
    return !step
}

/** A round text button, e.g. a skip amount, on a filled circle. */
@Composable
fun SkipButton(
    text: String,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    fill: Color = MaterialTheme.colorScheme.surfaceVariant,
) {
    Box(
        modifier = modifier
            .size(OcDimens.minTouch)
            .clip(CircleShape)
            .background(fill)
            .ocClickable(label, Role.Button, onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text,
            style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1,
        )
    }
}

/** A round icon button; `filled` puts the icon on the primary colour. */
@Composable
fun GlyphButton(
    icon: OcIcon,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    filled: Boolean = false,
    size: Dp = OcDimens.minTouch,
) {
    val colors = MaterialTheme.colorScheme
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .then(if (filled) Modifier.background(colors.primary) else Modifier)
            .ocClickable(label, Role.Button, onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The icon has no description of its own; the label is given to ocClickable.
        Icon(
            ocIcon(icon),
            null,
            Modifier.size(OcDimens.icon),
            tint = if (filled) colors.onPrimary else colors.onBackground,
        )
    }
}

/**
 * Past this position, previous restarts the current item instead of leaving it.
 */
internal const val PREVIOUS_RESTART_MS = 3_000L

fun prevMode(
    live: Boolean,
    chapters: Boolean,
    positionMs: Long,
    hasPreviousItem: Boolean,
    book: Boolean = false,
    hasPreviousChapter: Boolean = false,
): PrevMode = when {
    // Order matters: book is checked before live. A book goes to the chapter start once past 3 s,
    // or to the previous chapter; otherwise previous is off.
    book -> if (positionMs > PREVIOUS_RESTART_MS || hasPreviousChapter) PrevMode.CHAPTER else PrevMode.OFF
    live -> if (hasPreviousItem) PrevMode.ITEM else PrevMode.OFF
    // With chapters, previous always steps by chapter, whatever the position.
    chapters -> PrevMode.CHAPTER
    // Strictly greater, so at exactly 3000 ms previous goes to the previous item rather than
    // restarting.
    positionMs > PREVIOUS_RESTART_MS -> PrevMode.START
    hasPreviousItem -> PrevMode.ITEM
    else -> PrevMode.OFF
}

internal fun transportSlots(
    c: NpControls,
    chapters: Boolean,
    compact: Boolean,
    backPill: Boolean,
    upNext: Boolean = false,
    positionMs: Long = 0L,
    hasPreviousItem: Boolean = false,
    book: Boolean = false,
    hasPreviousChapter: Boolean = false,
): TransportSlots {
    val prevMode = prevMode(
        c.live,
        chapters,
        positionMs,
        hasPreviousItem,
        book,
        hasPreviousChapter,
    )
    // Live keeps only its own slot, the up-next queue and previous.
    if (c.live) return TransportSlots(
        true,
        false,
        false,
        false,
        false,
        false,
        false,
        upNext,
        prevMode,
    )
    val pill = backPill
    // Chapters take two slots, and Up next yields to them.
    return TransportSlots(
        false,
        chapters,
        c.back15,
        c.forward30,
        chapters,
        pill,
        pill,
        upNext && !chapters,
        prevMode,
    )
}

const val COMPACT_FONT_SCALE = 1.5f

// ── play-anything header ──────────────────────────────────────────────────
// Each kind resolves its own eyebrow; a blank or missing name falls back.
internal fun headerText(
    kind: PlayableKind,
    show: String?,
    book: String?,
    liveRadio: String,
    fallback: String,
): HeaderText = when (kind) {
    PlayableKind.RADIO -> HeaderText(true, liveRadio)
    // A blank or missing show name falls back and marks the header false.
    PlayableKind.PODCAST_EPISODE -> show?.takeIf { it.isNotBlank() }
        ?.let { HeaderText(true, it) } ?: HeaderText(false, fallback)
    PlayableKind.AUDIOBOOK_CHAPTER -> book?.takeIf { it.isNotBlank() }
        ?.let { HeaderText(true, it) } ?: HeaderText(false, fallback)
}

// The primary action for the playing kind, when that kind can be saved.
internal fun primaryKind(kind: PlayableKind, station: Boolean, episode: Boolean, book: Boolean): Primary =
    when {
        // Each kind yields its action only when its own flag is set; otherwise NONE.
        kind == PlayableKind.RADIO && station -> Primary.FAVOURITE_STATION
        kind == PlayableKind.PODCAST_EPISODE && episode -> Primary.SAVE_EPISODE
        kind == PlayableKind.AUDIOBOOK_CHAPTER && book -> Primary.FAVOURITE_BOOK
        else -> Primary.NONE
    }

/**
 * The compact one-line action set, order = visual order.
 */
fun stageActions(
    live: Boolean,
    // Songs is offered for live playback only.
    songs: Boolean,
    share: Boolean,
    // Bookmark is never shown for live playback.
    bookmark: Boolean = false,
    speed: Boolean = false,
    sound: Boolean = false,
): List<StageAction> = buildList {
    // The queue is on every sheet, radio included.
    add(StageAction.UP_NEXT)
    if (live) {
        if (songs) add(StageAction.SONGS)
    } else {
        if (speed) add(StageAction.SPEED)
        // Sleep is always offered outside live playback.
        add(StageAction.SLEEP)
        if (sound) add(StageAction.SOUND)
    }
    // Live suppresses Bookmark even when the caller asks for it.
    if (bookmark && !live) add(StageAction.BOOKMARK)
    if (share) add(StageAction.SHARE)
}

/**
 * Pane mode drops Songs and Up next from the foot row.
 */
fun paneActions(cells: List<StageAction>, wide: Boolean): List<StageAction> =
    if (wide) cells.filter { it != StageAction.UP_NEXT && it != StageAction.SONGS } else cells

/**
 * The wide-landscape cell set: sleep added when asked for, Watch first when
 * available.
 */
fun wideActions(cells: List<StageAction>, watch: Boolean, sleep: Boolean): List<StageAction> =
    withSleep(cells, sleep).let { a -> if (watch) listOf(StageAction.WATCH) + a else a }

/** Insert the sleep cell if wanted and missing, just before Share, or at the end without Share. */
fun withSleep(cells: List<StageAction>, sleep: Boolean): List<StageAction> =
    if (!sleep || cells.contains(StageAction.SLEEP)) {
        // The input list is returned as is when nothing is inserted.
        cells
    } else {
        cells.toMutableList().apply {
            val share = indexOf(StageAction.SHARE)
            // indexOf gives -1 without Share, so Sleep is appended; [UP_NEXT, SPEED, SHARE]
            // becomes [UP_NEXT, SPEED, SLEEP, SHARE].
            add(if (share < 0) size else share, StageAction.SLEEP)
        }
    }

/** The video affordance is needed when the track has a video id or a video was found. */
fun hasVideoAction(track: TrackRow?, find: VideoFind?): Boolean =
    track != null && (videoIdOrNull(track.videoId) != null || find != null)

/** The compact on-air actions: Video only when video is enabled and available. */
fun onAirCompactActions(video: Boolean, hasVideo: Boolean): List<OnAirAction> =
    if (video && hasVideo) listOf(OnAirAction.VIDEO) else emptyList()

/**
 * The stage bookmark cell: podcast episodes with saved state only, and not
 * while recording.
 */
fun stageBookmark(kind: PlayableKind, hasSaved: Boolean, recording: Boolean): Boolean =
    hasSaved && kind == PlayableKind.PODCAST_EPISODE && !recording

// ── pane segmented control ────────────────────────────────────────────────
/** Keep the carried selection if that segment survives this track, else artwork. */
fun keepPage(selected: NowPage, pages: List<NowPage>): NowPage =
    if (selected in pages) selected else NowPage.ARTWORK

/**
 * The wide-landscape content segments. Order is the segmented-control order;
 * About is always last.
 */
fun wideSegments(pages: List<NowPage>, songs: Boolean, upNext: Boolean): List<WideSegment> = buildList {
    if (songs) add(WideSegment.SONGS)
    if (upNext) add(WideSegment.UP_NEXT)
    if (NowPage.CHAPTERS in pages) add(WideSegment.CHAPTERS)
    if (NowPage.NOTES in pages) add(WideSegment.NOTES)
    if (NowPage.TRANSCRIPT in pages) add(WideSegment.TRANSCRIPT)
    // About is added unconditionally and last.
    add(WideSegment.ABOUT)
}

/**
 * The continuity line: shown only for a session-restored track. Live gets its
 * own line; otherwise minutes left are shown when known.
 */
fun continueLine(now: NowState): Pair<OcStr, Int?>? {
    if (!now.restored) return null
    if (now.kind.isLive) return OcStr.mini_continue_live to null
    // minutesLeft can return null, which falls back to the plain continue line.
    val mins = minutesLeft(now.restoredPositionMs, now.durationMs)
    return if (mins != null) OcStr.mini_continue_left to mins else OcStr.mini_continue to null
}

/** Dismiss threshold (dp of downward drag). */
private const val DISMISS_DP = 120f

/** A fling commits with less distance than the plain threshold. */
private const val FLING_DP_PER_S = 1_200f

/** The minimum distance a fling must cover to commit. */
private const val FLING_MIN_DP = 24f

/** Share of the travel an upward drag must cover to open. */
private const val OPEN_FRACTION = 1f / 3f

internal fun dragEnd(offsetPx: Float, velocityPxPerS: Float, density: Float): DragEnd {
    // Thresholds are in dp, so pixels are divided by density. At density 2.75, 330 px is 120 dp
    // and dismisses; a 3300 px/s fling is 1200 dp/s and also needs at least 66 px (24 dp).
    val dp = offsetPx / density
    val vel = velocityPxPerS / density
    val dismiss = dp >= DISMISS_DP || (vel >= FLING_DP_PER_S && dp >= FLING_MIN_DP)
    return if (dismiss) DragEnd.DISMISS else DragEnd.RESTORE
}

/** Opens on enough of the travel covered, or on a fast enough upward fling. */
fun openEnd(upPx: Float, travelPx: Float, velocityPxPerS: Float, density: Float): OpenEnd {
    val up = upPx / density
    // Upward velocity is negative in screen coordinates, so it is negated before comparing to the
    // fling threshold.
    val flingUp = -velocityPxPerS / density
    // Without travel the fraction test is skipped, since any upPx would pass a zero threshold.
    // With 900 px of travel, 300 px opens.
    val open = (travelPx > 0f && upPx >= travelPx * OPEN_FRACTION) ||
        (flingUp >= FLING_DP_PER_S && up >= FLING_MIN_DP)
    return if (open) OpenEnd.OPEN else OpenEnd.RESTORE
}

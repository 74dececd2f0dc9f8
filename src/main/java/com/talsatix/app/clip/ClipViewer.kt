/*
 * Shows a full-screen viewer for a deck of short clips, drawing all of its state from a
 * ClipStories object and sending every user action back to it. ClipViewer enters the stories when
 * it is composed and closes them on dispose. It reads the deck, index, phase, notice and finding
 * flags through derivedStateOf, and only uses a loaded page when the page's code matches the
 * current deck entry. Taps, press-and-hold, a downward drag, buttons and screen-reader custom
 * actions all call stories methods, and every path that ends the viewer goes through onExit. A
 * smoothed copy of playback progress is read only while drawing, by the segment bars and the
 * waveform. The private helpers below handle notice text, artwork tiles, fitting the quote text,
 * wave and bar painting, and small semantics and modifier pieces.
 */
package com.talsatix.app.clip

import androidx.compose.animation.Crossfade
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talsatix.app.detail.DetailRead
import com.talsatix.app.theme.LocalOcColors
import com.talsatix.app.theme.LocalReducedMotion
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.clipQuoteStyle
import com.talsatix.app.theme.clipTimeStyle
import com.talsatix.app.theme.clipTitleStyle
import com.talsatix.app.theme.ocClickable
import com.talsatix.app.theme.ocTestId
import com.talsatix.app.ui.Artwork
import com.talsatix.shared.clip.ClipDeckEntry
import com.talsatix.shared.clip.ClipPage
import com.talsatix.shared.clip.clipBackdrop
import com.talsatix.shared.clip.fitQuoteSp
import com.talsatix.shared.clip.quoteStartSp
import com.talsatix.shared.nav.Screen
import com.talsatix.ui.icons.OcIcon
import com.talsatix.ui.icons.ocIcon
import com.talsatix.ui.log.UiLog
import com.talsatix.ui.platform.LocalOcLifecycle
import com.talsatix.ui.platform.LocalTouchExploration
import com.talsatix.ui.platform.OcBackHandler
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString
import kotlin.math.abs
import kotlinx.coroutines.launch

/**
 * Renders the clip at stories.ui.index and keeps the stories object in step with the host. The
 * host supplies the page loader in read, the clip code to enter, an optional getter for the id
 * playing elsewhere, a share callback that receives a site path and a label, and an exit callback
 * that receives the screen to open next, or null for a plain close.
 */
@Composable
fun ClipViewer(
    stories: ClipStories,
    read: DetailRead<ClipPage>,
    code: String,
    playingId: (() -> String)?,
    onShareSite: (episodeCode: String, title: String) -> Unit,
    onExit: (Screen?) -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    val reduced = LocalReducedMotion.current
    val touchExploration by LocalTouchExploration.current()

    // SideEffect runs after each successful composition, so the stories always see the latest
    // settings. Autoplay is off under reduced motion, and auto-advance is also off while touch
    // exploration is on, so a screen-reader user is not moved on mid-clip.
    SideEffect {
        stories.autoPlay = !reduced
        stories.autoAdvance = !reduced && !touchExploration
    }
    // Keyed on stories and code, so a new code closes the old session through the returned
    // StoriesCloser before entering again; the closer also runs when the viewer leaves
    // composition.
    DisposableEffect(stories, code) {
        stories.enter(code)
        StoriesCloser(stories)
    }
    /** Every way out of the viewer (back, button, swipe, talkback) goes through here. */
    val leave: (ClipClose) -> Unit = { end ->
        stories.close(end)
        onExit(null)
    }
    // System back goes through leave, so the stories record BACK as the cause before the host is
    // told to exit.
    OcBackHandler { leave(ClipClose.BACK) }

    /** A close requested from outside the viewer leaves through the same door. */
    LaunchedEffect(stories) {
        // Every distinct value of closeRequested is handed to a LeaveOnEnd collector built around
        // leave, so a close raised inside the stories exits the same way a user close does.
        snapshotFlow { stories.closeRequested }
            .collect(LeaveOnEnd(leave))
    }
    // With no playingId getter nothing is watched. Otherwise snapshotFlow re-reads the getter
    // whenever snapshot state it reads changes, and each distinct id is passed to a
    // MainPlayingWatcher for these stories.
    LaunchedEffect(playingId, stories) {
        if (playingId != null) {
            snapshotFlow { playingId.invoke() }
                .collect(MainPlayingWatcher(stories))
        }
    }

    // Set when the share sheet opens. When the host resumes, the flag is cleared and the matching
    // "SHEET" hold is released, so progress stays paused only while the sheet covers the viewer.
    var sharing by remember { mutableStateOf(false) }
    val lifecycle = LocalOcLifecycle.current
    lifecycle.OnResume(stories) {
        if (sharing) {
            sharing = false
            stories.hold(false, "SHEET")
        }
    }

    // Each field gets its own derivedStateOf, so a change elsewhere in stories.ui, such as
    // progress ticking, does not recompose the whole viewer; only a change in the field itself
    // does.
    val deck by remember(stories) { derivedStateOf { stories.ui.deck } }
    val index by remember(stories) { derivedStateOf { stories.ui.index } }
    val phase by remember(stories) { derivedStateOf { stories.ui.phase } }
    val notice by remember(stories) { derivedStateOf { stories.ui.notice } }
    val finding by remember(stories) { derivedStateOf { stories.ui.finding } }

    /** The page only counts when it is OF the current element. */
    val entry: ClipDeckEntry? = deck.getOrNull(index)
    // The loader can still hold the previous clip's page after the index moves. Example: moving
    // from clip A to clip B leaves page A in read.ui, its code differs from B's, so page is null
    // until B's page arrives.
    val page: ClipPage? = read.ui.value?.takeIf { it.code == entry?.code }

    val oc = LocalOcColors.current
    val ground = Color(oc.ground)
    // The backdrop colour is recomputed only when the page tint or the theme colours change. A
    // null page passes a null tint to clipBackdrop.
    val backdrop = remember(page?.tint, oc) {
        Color(clipBackdrop(oc.ground, page?.tint, listOf(oc.text, oc.textMuted)))
    }
    // The tint fades to each new backdrop over BACKDROP_MS, or jumps at once under reduced motion.
    val tint by animateColorAsState(
        targetValue = backdrop,
        animationSpec = if (reduced) snap() else tween(BACKDROP_MS),
        label = "backdrop",
    )
    /** The smoothed progress drives the bars and the wave; the smoothing is visual only. */
    val smooth = remember { Animatable(0f) }
    // The collector suspends inside animateTo, so the next progress value is taken only after the
    // current 120 ms tween ends. The effect is keyed on reduced, so switching reduced motion
    // restarts collection in the other mode.
    LaunchedEffect(stories, reduced) {
        snapshotFlow { stories.ui.progress }
            .collect { value ->
                if (reduced) smooth.snapTo(value)
                else smooth.animateTo(value, tween(PROGRESS_MS, easing = FastOutSlowInEasing))
            }
    }

    val density = LocalDensity.current
    // Drag thresholds in pixels: the downward travel needed to close, and the most sideways drift
    // still accepted as a close.
    val closePx = with(density) { OcDimens.clipSwipeClose.toPx() }
    val sidePx = with(density) { OcDimens.clipSwipeSide.toPx() }
    var dragY by remember { mutableFloatStateOf(0f) }
    val scope = rememberCoroutineScope()
    /** Left and right swap in right-to-left layouts. */
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    // The pointerInput blocks are keyed on stories and the pixel thresholds, not on these values.
    // They read these holders so a layout-direction or motion change takes effect without
    // restarting gesture detection.
    val rtlNow = rememberUpdatedState(rtl)
    val reducedNow = rememberUpdatedState(reduced)

    val label = ocString(OcStr.clip_story_label)
    val playLabel = ocString(OcStr.clip_story_play)
    val pauseLabel = ocString(OcStr.clip_story_pause)
    val nextLabel = ocString(OcStr.clip_story_next)
    val prevLabel = ocString(OcStr.clip_story_previous)
    val closeLabel = ocString(OcStr.clip_story_close)
    val shareLabel = ocString(OcStr.clip_story_share)
    // HELD counts as listening, so during a press-hold the control still shows pause and offers
    // the pause label.
    val listening = phase == ClipPhase.PLAYING || phase == ClipPhase.HELD

    /** The viewer only exits when the action actually closed it. */
    val openFull = {
        val target = stories.openFull()
        if (!stories.viewerOpen) onExit(target?.first)
    }
    val listenAround = {
        val target = stories.listenAround()
        if (!stories.viewerOpen) onExit(target?.first)
    }
    // Does nothing without a current entry. Otherwise it marks sharing, holds progress under the
    // "SHEET" reason and gives the host the path "/clip/" plus the entry code; the hold is
    // released in the resume handler above.
    val shareStory = {
        if (entry != null) {
            sharing = true
            stories.hold(true, "SHEET")
            onShareSite("/clip/${entry.code}", shareLabel)
        }
    }

    // DRIFT offers to listen around the moment, and EPISODE_ONLY names the episode start time,
    // using 0 when no page is loaded. Any other notice offers the full chapter when the page is a
    // chapter, else the full item.
    val primaryLabel = when (notice) {
        ClipNotice.DRIFT -> ocString(OcStr.clip_listen_around)
        ClipNotice.EPISODE_ONLY -> ocString(OcStr.clip_play_episode_from, clipClock(page?.startMs ?: 0L))
        else ->
            if (page?.chapter == true) ocString(OcStr.clip_listen_full_chapter)
            else ocString(OcStr.clip_listen_full)
    }
    // Only DRIFT routes the primary button to listenAround; every other case opens the full item.
    val primaryAction = if (notice == ClipNotice.DRIFT) listenAround else openFull
    /** Play/pause only works when there is something that can play. */
    val toggleable = when (phase) {
        ClipPhase.LOADING -> false

        ClipPhase.NOTICE ->
            notice == ClipNotice.PLAY_FAILED ||
                notice == ClipNotice.OFFLINE ||
                notice == ClipNotice.UNAVAILABLE

        else -> true
    }
    // noticeText is null for notices that carry no text. In that case the inert control explains
    // itself with the finding text.
    val noticeText = noticeText(notice)
    val findingText = ocString(OcStr.clip_finding)
    /** Why the play/pause control is inert. */
    val inertReason = noticeText ?: findingText

    /** The stage's controls, offered to screen readers as custom actions. */
    val stageActions = listOf(
        CustomAccessibilityAction(nextLabel) {
            stories.next(ClipAdvance.TALKBACK)
            true
        },
        CustomAccessibilityAction(prevLabel) {
            stories.previous(ClipAdvance.TALKBACK)
            true
        },
        CustomAccessibilityAction(if (listening) pauseLabel else playLabel) {
            if (toggleable) stories.toggle()
            true
        },
        CustomAccessibilityAction(closeLabel) {
            leave(ClipClose.BUTTON)
            true
        },
        CustomAccessibilityAction(primaryLabel) {
            primaryAction()
            true
        },
        CustomAccessibilityAction(shareLabel) {
            shareStory()
            true
        },
    )

    // The root moves down with the drag through translationY. The gradient runs from the animated
    // tint at the top to the ground colour at 85% of the height, and beyond that last stop it
    // stays the ground colour.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .ocTestId("clips.root")
            .semantics { contentDescription = label }
            .graphicsLayer { translationY = dragY }
            .background(ground)
            .drawBehind {
                drawRect(Brush.verticalGradient(0f to tint, BACKDROP_TOP_SHARE to ground))
            },
    ) {
        Column(Modifier.fillMaxSize().systemBarsPadding()) {
            Spacer(Modifier.height(OcDimens.smallGap))
            // The bars get the state object, not its value, so progress is read while drawing. The
            // position text is one-based: index 0 in a deck of 5 yields 1 and 5.
            Bars(
                deck.map { it.lengthMs },
                index,
                smooth.asState(),
                ocString(OcStr.clip_story_position, index + 1, deck.size),
            )
            Spacer(Modifier.height(OcDimens.smallGap))
            Row(
                Modifier.fillMaxWidth().padding(horizontal = OcDimens.clipSide),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(OcDimens.gap),
            ) {
                // The header prefers the page's parent artwork and falls back to the deck entry's
                // artwork while the page is not loaded.
                Tile(
                    page?.parentArtwork ?: entry?.artwork,
                    OcDimens.clipHeaderArt,
                    OcDimens.clipHeaderArtCorner,
                )
                Column(Modifier.weight(1f)) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(OcDimens.smallGap),
                    ) {
                        // A blank parent title counts as missing, so the entry title shows
                        // instead; with neither, the text is empty.
                        Text(
                            page?.parentTitle?.takeIf { it.isNotBlank() } ?: entry?.title.orEmpty(),
                            modifier = Modifier.weight(1f),
                            color = colors.onBackground,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold),
                        )
                        if (page?.explicit == true) {
                            Text(
                                ocString(OcStr.clip_explicit),
                                color = colors.onSurfaceVariant,
                                modifier = Modifier
                                    .clip(RoundedCornerShape(OcDimens.smallGap / 2))
                                    .background(colors.surfaceContainerHigh)
                                    .padding(horizontal = OcDimens.smallGap / 2),
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                    }
                    Text(
                        page?.mediaTitle.orEmpty(),
                        color = colors.onBackground.copy(alpha = MUTED_ALPHA),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Holds the minimum touch size and the test id for both the active and the inert
                // state of the control.
                val toggleBase = Modifier
                    .sizeIn(minWidth = OcDimens.minTouch, minHeight = OcDimens.minTouch)
                    .ocTestId("clips.playpause")
                // When toggleable, the control is clickable and labelled pause or play. Otherwise
                // it is dimmed, merged into one node labelled play, marked disabled and given a
                // state description saying why, so a screen reader explains the dead control.
                Box(
                    modifier = if (toggleable) {
                        toggleBase.ocClickable(if (listening) pauseLabel else playLabel, Role.Button) {
                            stories.toggle()
                        }
                    } else {
                        toggleBase
                            .graphicsLayer { alpha = TAP_ALPHA_DISABLED }
                            .semantics(mergeDescendants = true) {
                                contentDescription = playLabel
                                stateDescription = inertReason
                                disabled()
                            }
                    },
                    contentAlignment = Alignment.Center,
                ) {
                    // During loading a spinner replaces the icon, whichever state the toggle is
                    // in.
                    if (phase == ClipPhase.LOADING) {
                        CircularProgressIndicator(
                            Modifier.size(OcDimens.icon),
                            color = colors.onBackground,
                            strokeWidth = OcDimens.clipRingStroke,
                        )
                    } else {
                        Icon(
                            ocIcon(if (listening) OcIcon.pause else OcIcon.play),
                            contentDescription = null,
                            tint = colors.onBackground,
                        )
                    }
                }
                // Closes with cause BUTTON through leave, like the matching custom action.
                Box(
                    modifier = Modifier
                        .sizeIn(minWidth = OcDimens.minTouch, minHeight = OcDimens.minTouch)
                        .ocTestId("clips.close")
                        .ocClickable(closeLabel, Role.Button) { leave(ClipClose.BUTTON) },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        ocIcon(OcIcon.close),
                        contentDescription = null,
                        tint = colors.onBackground,
                    )
                }
            }
            /** Taps go forward or back; a downward swipe closes, a short one springs back. */
            BoxWithConstraints(
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .ocTestId("clips.stage")
                    .semantics(mergeDescendants = true) { customActions = stageActions }
                    .pointerInput(stories) {
                        // onPress holds progress for as long as the finger stays down. hold(false)
                        // runs after tryAwaitRelease whether the press ends in a release or a
                        // cancel. The empty onLongPress means a long press is not also reported as
                        // a tap, so press-and-hold pauses without advancing.
                        detectTapGestures(
                            onLongPress = { },
                            onPress = {
                                stories.hold(true)
                                tryAwaitRelease()
                                stories.hold(false)
                            },
                            onTap = { point ->
                                val forward = point.x > size.width / 2f
                                if (forward != rtlNow.value) stories.next(ClipAdvance.TAP)
                                else stories.previous(ClipAdvance.TAP)
                            },
                        )
                    }
                    .pointerInput(stories, closePx, sidePx) {
                        // Drag callbacks cannot suspend, so the spring back to zero is launched in
                        // the composition's coroutine scope, starting from the offset at that
                        // moment.
                        fun back() {
                            val from = dragY
                            scope.launch {
                                animate(from, 0f) { value, _ -> dragY = value }
                            }
                        }
                        // Totals for the current drag; they are reset at each drag start so an
                        // earlier gesture cannot count toward a close.
                        var dx = 0f
                        var dy = 0f
                        detectDragGestures(
                            onDragStart = {
                                dx = 0f
                                dy = 0f
                            },
                            onDragEnd = {
                                if (dy > closePx && abs(dx) < sidePx) leave(ClipClose.SWIPE)
                                else back()
                            },
                            onDragCancel = { back() },
                        ) { change, amount ->
                            change.consume()
                            // dx and dy always collect the full travel, so closing works under
                            // reduced motion too. Only the visible offset is suppressed there, and
                            // it is clamped so an upward drag never lifts the viewer.
                            dx += amount.x
                            dy += amount.y
                            if (!reducedNow.value) dragY = dy.coerceAtLeast(0f)
                        }
                    },
            ) {
                // The fade is keyed on the artwork URL, so moving between clips with the same
                // artwork does not fade. The stage prefers the entry's artwork, the reverse of the
                // header.
                Crossfade(
                    targetState = entry?.artwork ?: page?.parentArtwork,
                    modifier = Modifier.fillMaxSize(),
                    animationSpec = if (reduced) snap() else tween(FADE_MS),
                    label = "stageArt",
                ) { artwork ->
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        // The tile is 30% of the stage width; a 360 dp wide stage gives a 108 dp
                        // tile.
                        Tile(artwork, this@BoxWithConstraints.maxWidth * STAGE_ART_SHARE, OcDimens.clipHeaderArtCorner)
                    }
                }
            }
            /** A notice outranks "finding a moment"; otherwise the wave and the times show. */
            Box(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = OcDimens.screenPadding)
                    .heightIn(min = OcDimens.clipWave + OcDimens.minTouch / 2),
                contentAlignment = Alignment.BottomCenter,
            ) {
                // Precedence is notice text, then the silent EPISODE_ONLY case, then finding while
                // loading, then the wave with its times.
                if (noticeText != null) {
                    NoticeCard(noticeText)
                } else if (notice == ClipNotice.EPISODE_ONLY) {
                    // Nothing to show: the primary action names the episode.
                } else if (finding && phase == ClipPhase.LOADING) {
                    Text(
                        findingText,
                        modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                        color = colors.onSurfaceVariant,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                } else {
                    Column {
                        Wave(page?.peaks.orEmpty(), smooth.asState())
                        Times(stories)
                    }
                }
            }
            Spacer(Modifier.height(OcDimens.gap))
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = OcDimens.screenPadding),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(OcDimens.gap),
            ) {
                // Three cases: a loaded page without a media target shows a spacer so the share
                // button stays at the end, an unloaded page shows a dimmed, disabled button
                // explaining it is finding, and a loaded page with a target is clickable.
                val loaded = page != null
                val hasTarget = page?.mediaTarget != null
                val primaryBase = Modifier
                    .weight(1f)
                    .heightIn(min = OcDimens.clipActionHeight)
                    .clip(CircleShape)
                    .background(colors.tertiary)
                    .ocTestId("clips.primary")
                if (loaded && !hasTarget) {
                    Spacer(Modifier.weight(1f))
                } else {
                    Box(
                        modifier = if (loaded) {
                            primaryBase.ocClickable(primaryLabel, Role.Button, primaryAction)
                        } else {
                            primaryBase
                                .graphicsLayer { alpha = TAP_ALPHA_DISABLED }
                                .semantics(mergeDescendants = true) {
                                    contentDescription = primaryLabel
                                    stateDescription = findingText
                                    disabled()
                                }
                        },
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            primaryLabel,
                            modifier = Modifier.padding(
                                horizontal = OcDimens.screenPadding,
                                vertical = OcDimens.smallGap,
                            ),
                            color = Color(oc.onAccent),
                            textAlign = TextAlign.Center,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Bold),
                        )
                    }
                }
                // The share button is always clickable; without a current entry shareStory does
                // nothing.
                Box(
                    modifier = Modifier
                        .size(OcDimens.clipActionHeight)
                        .clip(CircleShape)
                        .background(colors.surfaceContainerHigh)
                        .ocTestId("clips.share")
                        .ocClickable(shareLabel, Role.Button, shareStory),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        ocIcon(OcIcon.share),
                        contentDescription = null,
                        tint = colors.onBackground,
                    )
                }
            }
            Spacer(Modifier.height(OcDimens.screenPadding))
        }
    }
}

private const val OPEN_QUOTE = "“"
private const val CLOSE_QUOTE = "”"
/**
 * Length of the stage artwork crossfade, in milliseconds.
 */
private const val FADE_MS = 300

/**
 * Backdrop colour fade and progress smoothing durations, in milliseconds.
 */
private const val BACKDROP_MS = 450
private const val PROGRESS_MS = 120

/**
 * Alpha for inert controls, and the share of the height over which the backdrop fades into the
 * ground colour.
 */
private const val TAP_ALPHA_DISABLED = 0.38f
private const val BACKDROP_TOP_SHARE = 0.85f

private const val GLOW_ALPHA = 0.55f
private const val TRACK_ALPHA = 0.3f

/**
 * Alpha for the header's media line, and the share of the stage width given to its artwork tile.
 */
private const val MUTED_ALPHA = 0.9f
private const val STAGE_ART_SHARE = 0.3f

// ── Notice text ──────────────────────────────────────────────────────────────

@Composable
private fun noticeText(notice: ClipNotice?): String? = when (notice) {
    // EPISODE_ONLY is not listed, so it gets null, which lets the viewer reach its empty
    // EPISODE_ONLY branch instead of showing a card.
    null -> null
    ClipNotice.DRIFT        -> ocString(OcStr.clip_drift_moved)
    ClipNotice.PLAY_FAILED  -> ocString(OcStr.clip_play_failed)
    ClipNotice.OFFLINE      -> ocString(OcStr.clip_offline)
    ClipNotice.UNAVAILABLE -> ocString(OcStr.clip_card_unavailable)
    // Any other notice shows no text.
    else -> null
}

/**
 * The card is a polite live region, so a new notice is read out without interrupting. The icon has
 * no description, so only the text is read.
 */
@Composable
private fun NoticeCard(text: String) {
    val colors = MaterialTheme.colorScheme
    Row(
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(OcDimens.clipNoticeCorner))
            .background(colors.surfaceContainerHigh)
            .padding(OcDimens.screenPadding)
            .ocTestId("clips.notice")
            .semantics(mergeDescendants = true) { liveRegion = LiveRegionMode.Polite },
        horizontalArrangement = Arrangement.spacedBy(OcDimens.gap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(ocIcon(OcIcon.alert), null, tint = colors.tertiary)
        Text(text, color = colors.onBackground, style = MaterialTheme.typography.bodyMedium)
    }
}

// ── Tiles ────────────────────────────────────────────────────────────────────

@Composable
private fun Tile(url: String?, size: Dp, corner: Dp) {
    // A missing URL yields a coloured placeholder tile of the same size and shape, so the layout
    // does not shift when artwork arrives.
    val shape = RoundedCornerShape(corner)
    if (url != null) Artwork(url, null, Modifier.size(size).clip(shape))
    else Box(
        Modifier.size(size).clip(shape).background(MaterialTheme.colorScheme.secondary),
        contentAlignment = Alignment.Center,
    ) {
        // Placeholder glyph at half the tile size when there is no artwork.
        Icon(ocIcon(OcIcon.headphones), null, modifier = Modifier.size(size / 2),
            tint = MaterialTheme.colorScheme.onBackground)
    }
}

// Draws the row of progress bars for a clip, one bar per length, with the
// filled portion following the given progress.
@Composable
private fun Bars(
    lengths: List<Long>,
    index: Int,
    progress: State<Float>,
    description: String,
) {
    // Bar widths are shared in proportion to clip lengths. Example: lengths 30000, 0 and 10000
    // give a fallback of 20000, so the three bars take one half, one third and one sixth of the
    // row. The maxOf keeps every weight at least 1, and all-unknown lengths give equal bars.
    val colors = MaterialTheme.colorScheme
    // A segment with an unknown duration (0) still gets a slot, sized as an
    // average of the known ones so its bar still reads as a real segment.
    val known = lengths.filter { it > 0 }
    val fallback = if (known.isEmpty()) 1f else known.average().toFloat()
    val track = colors.onBackground.copy(alpha = 0.30f)
    val fill = colors.onBackground
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = OcDimens.clipSide)
            .ocTestId("clips.segment")
            // Merge every bar into a single node announced with the description,
            // rather than announcing each bar separately.
            .semantics(mergeDescendants = true) { contentDescription = description },
        horizontalArrangement = Arrangement.spacedBy(OcDimens.clipBarGap),
        verticalAlignment = Alignment.Top,
    ) {
        lengths.forEachIndexed { i, len ->
            Box(
                modifier = Modifier
                    .weight(maxOf(if (len > 0) len.toFloat() else fallback, 1f))
                    .height(OcDimens.clipBarHeight)
                    .clip(CircleShape)
                    .background(track)
                    .drawBehind {
                        // Bars before the index are drawn full, and the current bar is filled to
                        // the progress fraction of its width. Later bars show only the track
                        // background, and progress is read here so playback repaints without
                        // recomposing.
                        val r = CornerRadius(size.height / 2f)
                        when {
                            i < index -> drawRoundRect(fill, size = size, cornerRadius = r)
                            i == index -> drawRoundRect(
                                fill,
                                size = Size(size.width * progress.value, size.height),
                                cornerRadius = r,
                            )
                            else -> Unit
                        }
                    },
            )
        }
    }
}

/** Lays out the clip artwork, the quote or title, and the speaker. */
@Composable
private fun Stage(d: StageData, maxWidth: Dp, maxHeight: Dp) {
    // Lays out the stage as a centred column of artwork tile, quote or title, and optional
    // speaker, sizing the text to the space left over.
    val c = MaterialTheme.colorScheme
    val density = LocalDensity.current
    val measurer = rememberTextMeasurer()
    val sidePad = OcDimens.screenPadding + OcDimens.gap
    val betweenTileAndText = OcDimens.screenPadding + OcDimens.smallGap
    // The art takes 30% of the stage height, capped at clipStageArt and never below
    // clipStageArtMin.
    val artSize =
        minOf(OcDimens.clipStageArt, maxHeight * 0.30f).coerceAtLeast(OcDimens.clipStageArtMin)
    val speakerStyle = MaterialTheme.typography.bodyMedium
    val speakerHeight =
        if (d.speaker != null) with(density) { speakerStyle.lineHeight.toDp() } + OcDimens.smallGap
        else 0.dp
    // The text gets whatever height is left after the art, the gap below it, the speaker line when
    // there is one, and a small gap; it never goes negative.
    val textAreaHeight =
        (maxHeight - artSize - betweenTileAndText - speakerHeight - OcDimens.smallGap)
            .coerceAtLeast(0.dp)

    val widthPx = with(density) { (maxWidth - sidePad * 2).roundToPx() }
    val heightPx = with(density) { textAreaHeight.roundToPx() }
    val hasQuote = d.quote != null
    // A quote is wrapped in curly quotation marks and shown in the quote style; without a quote
    // the title shows in the title style.
    val displayText = if (hasQuote) "“${d.quote}”" else d.title
    // The size is recomputed only when the text, the box or the density and font scale change.
    // Without a quote it is 0, which the title style does not use. fitQuoteSp starts from a size
    // based on the quote length and tests sizes through stageMeasure.
    val fittedSp =
        remember(displayText, widthPx, heightPx, density.density, density.fontScale) {
            if (!hasQuote) 0
            else fitQuoteSp(
                quoteStartSp(d.quote!!.length),
                15,
            ) { sp -> stageMeasure(measurer, displayText, widthPx, heightPx, sp) }
        }
    val style =
        if (hasQuote) clipQuoteStyle(fittedSp) else clipTitleStyle()
    // Caps the lines at whatever fits the text area, at least one. Example: a 300 px area with 45
    // px lines allows 6 lines, and the rest ends in an ellipsis.
    val maxLines =
        ((heightPx / with(density) { style.lineHeight.toPx() }).toInt()).coerceAtLeast(1)

    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = sidePad),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Tile(d.artwork, artSize, OcDimens.clipArtCorner)
        Spacer(Modifier.height(betweenTileAndText))
        // A blank title with no quote shows no text at all.
        if (displayText.isNotBlank()) {
            Text(
                text = displayText,
                style = style,
                color = c.onBackground,
                maxLines = maxLines,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.ocTestId("clips.quote").semantics { stageHeadingSemantics(this) },
            )
        }
        if (d.speaker != null) {
            Spacer(Modifier.height(OcDimens.smallGap))
            Text(
                d.speaker,
                style = speakerStyle,
                color = c.onSurfaceVariant,
                textAlign = TextAlign.Center,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/** True when [text], laid out in the stage's box at [sp], fits its width and height. */
private fun stageMeasure(
    measurer: TextMeasurer,
    text: String,
    widthPx: Int,
    heightPx: Int,
    sp: Int,
): Boolean {
    // Only the width is constrained and lines are unlimited, so the measured height is the full
    // wrapped height. The line height is 1.45 times the size: 20 sp gives 29 sp lines. A negative
    // width is clamped to 0.
    val r = measurer.measure(
        text = text,
        style = TextStyle(fontSize = sp.sp, lineHeight = (sp * 1.45f).sp),
        constraints = Constraints(maxWidth = widthPx.coerceAtLeast(0)),
        softWrap = true,
        maxLines = Int.MAX_VALUE,
    )
    // Fits only if the wrapped height stays within the area and nothing overflows.
    return r.size.height <= heightPx && !r.hasVisualOverflow
}

@Composable
private fun Wave(peaks: List<Int>, progress: State<Float>) {
    // The empty clearAndSetSemantics hides the waveform from screen readers; the times below it
    // carry the readable position.
    val colors = MaterialTheme.colorScheme
    val played = colors.tertiary
    val rest = colors.onBackground.copy(alpha = 0.30f)
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(OcDimens.clipWave)
            .clearAndSetSemantics { },
    ) {
        // Progress is read in the draw phase only, so moving playback repaints without recomposing.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .drawBehind {
                    // Each peak gets an equal slot, with the bar using 60% of it. Heights are
                    // scaled to the largest peak, floored at 1 so a row of zeros never divides by
                    // zero. A bar is played once its centre passes the progress: with 4 peaks at
                    // progress 0.5 the centres are 0.125, 0.375, 0.625 and 0.875, so the first two
                    // are played.
                    if (peaks.isEmpty()) return@drawBehind
                    val fraction = progress.value
                    val step = size.width / peaks.size
                    val top = (peaks.maxOrNull() ?: 1).coerceAtLeast(1)
                    peaks.forEachIndexed { index, peak ->
                        val barHeight = size.height * peak / top
                        drawRect(
                            color = if ((index + 0.5f) / peaks.size <= fraction) played else rest,
                            topLeft = Offset(index * step, (size.height - barHeight) / 2),
                            size = Size(step * 0.6f, barHeight),
                        )
                    }
                },
        )
    }
}

@Composable
private fun Times(stories: ClipStories) {
    // Each clock is derived from its own field, so a text recomposes only when its formatted time
    // changes, not on every progress update.
    val elapsed by remember(stories) { derivedStateOf { clipClock(stories.ui.elapsedMs) } }
    val length by remember(stories) { derivedStateOf { clipClock(stories.ui.lengthMs) } }
    val clock = clipTimeStyle(MaterialTheme.typography.labelSmall)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = OcDimens.smallGap / 2)
            .semantics { },
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(
            text = elapsed,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = clock,
        )
        Text(
            text = length,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = clock,
        )
    }
}

// Enters the stories for the given code. Autoplay follows the reduce-motion setting; auto-advance
// is also held off while TalkBack is on.
@Composable
private fun storiesEffect(stories: ClipStories, reduced: Boolean, code: String, talkback: State<Boolean>) {
    // Applies the settings first, then enters the code. A change of either key disposes the
    // effect, closing with BACK, and then enters again under the new settings.
    androidx.compose.runtime.DisposableEffect(reduced, talkback.value) {
        stories.autoPlay = !reduced
        stories.autoAdvance = !reduced && !talkback.value
        stories.enter(code)
        onDispose { stories.close(ClipClose.BACK) }
    }
}

// Closes the stories with the given cause, then hands the exit to the host.
private fun closeStories(stories: ClipStories, onExit: (Any?) -> Unit, cause: ClipClose) {
    // The stories record the cause before the host is told to exit, with no target screen.
    stories.close(cause)
    onExit(null)
}

// Releases the share-sheet hold if one is active.
private fun releaseSheet(stories: ClipStories, sharing: androidx.compose.runtime.MutableState<Boolean>) {
    // The flag is cleared first, so a second call does nothing and the "SHEET" hold is released at
    // most once per share.
    if (sharing.value) {
        sharing.value = false
        stories.hold(false, "SHEET")
    }
}

// Share opens the host's share sheet and holds progress while it is open.
private fun shareEntry(
    entry: ClipDeckEntry?,
    stories: ClipStories,
    onShareSite: (String, String) -> Unit,
    shareLabel: String,
    sharing: androidx.compose.runtime.MutableState<Boolean>,
) {
    // A null entry or code does nothing. Otherwise it logs the code, marks sharing and holds
    // progress with the "SHEET" reason before handing the host the clip path.
    entry?.code?.let { code ->
        UiLog.i("OcClips", "share code=$code")
        sharing.value = true
        stories.hold(true, "SHEET")
        onShareSite("/clip/$code", shareLabel)
    }
}

// Names the full-screen viewer as a pane for screen readers.
private fun Modifier.paneLabel(label: String) =
    semantics { paneTitle = label }

// Drag-to-dismiss: the viewer follows the vertical drag and fades out as it travels.
private fun Modifier.dragOffset(dragY: androidx.compose.runtime.MutableFloatState) = graphicsLayer {
    // Opacity falls linearly with the drag and reaches 0 at 90% of the height. Example: a 1000 px
    // tall view dragged 450 px down gets alpha 0.5. An upward offset would exceed 1 and is
    // clamped.
    translationY = dragY.floatValue
    alpha = (1f - dragY.floatValue / (size.height * 0.9f)).coerceIn(0f, 1f)
}

// The stage backdrop: a vertical wash from the clip's tone down to the ground colour, with a
// soft radial glow high on the left.
private fun DrawScope.drawBackdrop(ground: Color, backdrop: State<Color>) {
    // The wash ends at 85% of the height and stays the ground colour below that. The glow is
    // centred 30% across and 12% down, with a radius of the full width, fading from 55% of the
    // backdrop colour to transparent.
    drawRect(
        brush = Brush.verticalGradient(
            listOf(backdrop.value, ground),
            startY = 0f,
            endY = size.height * 0.85f,
        )
    )
    drawRect(
        brush = Brush.radialGradient(
            listOf(backdrop.value.copy(alpha = 0.55f), Color.Transparent),
            center = Offset(size.width * 0.3f, size.height * 0.12f),
            radius = size.width,
        )
    )
}

// Dims a control that cannot act right now.
private fun Modifier.dimLayer() = graphicsLayer { alpha = 0.38f }

// Labels a dimmed control, marks it disabled and says why.
private fun Modifier.describeInert(label: String, reason: String) = semantics {
    // Sets the label, the disabled flag and the reason in one semantics block, so all three are
    // read together.
    contentDescription = label
    disabled()
    stateDescription = reason
}

// Exposes the stage's custom accessibility actions.
private fun Modifier.stageActions(actions: List<CustomAccessibilityAction>) =
    semantics { customActions = actions }

// The stage: artwork and text crossfade together as one StageData.
@Composable
private fun stageBox(entry: ClipDeckEntry?, page: ClipPage?, reduced: Boolean) = BoxWithConstraints {
    // A blank quote or speaker counts as absent. The title falls back from the page to the entry
    // to an empty string, and the artwork prefers the page's parent artwork. The crossfade target
    // is the whole StageData value, and the box constraints size the Stage inside it.
    val d = StageData(
        code = entry?.code ?: "",
        quote = page?.quote?.takeIf(String::isNotBlank),
        title = page?.title ?: entry?.title ?: "",
        speaker = page?.speaker?.takeIf(String::isNotBlank),
        artwork = page?.parentArtwork ?: entry?.artwork,
    )
    Crossfade(targetState = d, animationSpec = if (reduced) snap() else tween(300), label = "stage") { s ->
        Stage(s, maxWidth, maxHeight)
    }
}

// Makes screen readers announce changes politely.
private fun Modifier.politeLive() = semantics { liveRegion = LiveRegionMode.Polite }

/** Announces notice card changes politely. */
private fun noticeCardSemantics(semantics: SemanticsPropertyReceiver): Unit {
    // A polite live region announces a changed notice after current speech ends.
    semantics.liveRegion = LiveRegionMode.Polite
}

/** Describes the bars and announces changes politely. */
private fun barsSemantics(
    description: String,
    semantics: SemanticsPropertyReceiver,
): Unit {
    // Gives the bars one spoken description and marks it as a polite live region, so a position
    // change is announced.
    semantics.contentDescription = description
    semantics.liveRegion = LiveRegionMode.Polite
}

/** Paint bar [i]: full before [index], partly filled by progress at [index], empty after. */
private fun barFill(
    i: Int,
    index: Int,
    progress: State<Float>,
    fill: Color,
    drawBehind: DrawScope,
) {
    // Bars before the index are full, the current one is filled by progress clamped to 0..1, and
    // later ones are empty. Example: progress 1.3 fills the current bar only to its full width. A
    // share of 0 draws nothing.
    val share = when {
        i < index -> 1f
        i == index -> progress.value.coerceIn(0f, 1f)
        else -> 0f
    }
    if (share > 0f) {
        drawBehind.drawRect(fill, size = Size(drawBehind.size.width * share, drawBehind.size.height))
    }
}

/** True when [text] laid out against [widthPx] fits in [heightPx] at quote style [s]. */
private fun stageTextFits(
    measurer: TextMeasurer,
    text: String,
    widthPx: Int,
    heightPx: Int,
    s: Int,
): Boolean =
    measurer
        .measure(text, clipQuoteStyle(s), constraints = Constraints(maxWidth = widthPx))
        .size.height <= heightPx

/** Marks the stage title as a heading. */
private fun stageHeadingSemantics(semantics: SemanticsPropertyReceiver): Unit {
    // Marking the quote or title as a heading lets screen-reader heading navigation jump straight
    // to it.
    semantics.heading()
}

private fun waveClearSemantics(clearAndSetSemantics: SemanticsPropertyReceiver): Unit {
}

/** Peak bars when [peaks] is non-empty, else a thin track spanning the full width. */
private fun drawWave(
    progress: State<Float>,
    peaks: List<Int>,
    rest: Color,
    played: Color,
    drawBehind: DrawScope,
) {
    // Each bar and the gap after it make one step; the fill cut is the progress fraction, clamped
    // to 0..1, of the width.
    val bar = with(drawBehind) { OcDimens.clipWaveBar.toPx() }
    val gap = with(drawBehind) { OcDimens.clipWaveGap.toPx() }
    val step = bar + gap
    val p = progress.value.coerceIn(0f, 1f)
    val cut = drawBehind.size.width * p
    // With no peaks a thin centred track is drawn, and the played overlay only when some progress
    // exists, so no zero-width shape is drawn at the start.
    if (peaks.isEmpty()) {
        // No peaks: draw a full-width track with the played part over it.
        val h = with(drawBehind) { OcDimens.clipWaveTrack.toPx() }
        val top = (drawBehind.size.height - h) / 2f
        drawBehind.drawRoundRect(
            rest,
            topLeft = Offset(0f, top),
            size = Size(drawBehind.size.width, h),
            cornerRadius = CornerRadius(h / 2f),
        )
        if (cut > 0f) {
            drawBehind.drawRoundRect(
                played,
                topLeft = Offset(0f, top),
                size = Size(cut, h),
                cornerRadius = CornerRadius(h / 2f),
            )
        }
    } else {
        // Bars across the width, each the max of its bucket of peaks.
        val n = maxOf(1, ((drawBehind.size.width + gap) / step).toInt())
        val minH = bar
        for (i in 0 until n) {
            // Spreads the peaks over n bars, and each bar takes at least one peak. Example: 10
            // peaks over 4 bars take peaks 0 to 1, 2 to 4, 5 to 6 and 7 to 9. With 2 peaks over 4
            // bars, each peak is reused by two bars.
            val from = i * peaks.size / n
            val to = minOf(maxOf(from + 1, (i + 1) * peaks.size / n), peaks.size)
            var v = 0
            for (k in from until to) v = maxOf(v, peaks[k])
            // The peak is clamped to 0..255 and scaled to the height, but never drawn shorter than
            // the bar width, so a silent stretch still shows a dot.
            val h = maxOf(minH, drawBehind.size.height * (v.coerceIn(0, 255) / 255f))
            val x = i * step
            // A bar counts as played once its centre is at or before the cut, matching the rule
            // used by Wave.
            val l = if (x + bar / 2f <= cut) played else rest
            val y = (drawBehind.size.height - h) / 2f
            drawBehind.drawRoundRect(
                l,
                topLeft = Offset(x, y),
                size = Size(bar, h),
                cornerRadius = CornerRadius(bar / 2f),
            )
        }
    }
}

/** Semantics for the times row; sets no properties. */
private fun timesSemantics(semantics: SemanticsPropertyReceiver): Unit {
}

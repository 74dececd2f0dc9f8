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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import com.talsatix.app.detail.DetailRead
import com.talsatix.app.theme.LocalOcColors
import com.talsatix.app.theme.LocalReducedMotion
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocClickable
import com.talsatix.app.theme.ocTestId
import com.talsatix.shared.clip.ClipDeckEntry
import com.talsatix.shared.clip.ClipPage
import com.talsatix.shared.clip.clipBackdrop
import com.talsatix.shared.nav.Screen
import com.talsatix.ui.icons.OcIcon
import com.talsatix.ui.icons.ocIcon
import com.talsatix.ui.platform.LocalOcLifecycle
import com.talsatix.ui.platform.LocalTouchExploration
import com.talsatix.ui.platform.OcBackHandler
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString
import kotlin.math.abs
import kotlinx.coroutines.launch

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

    // Runs after every successful composition, so a change in reduced motion or touch exploration
    // reaches the stories on the next frame. Auto-advance also stops under touch exploration, so a
    // screen reader user is never moved to the next story unasked.
    SideEffect {
        stories.autoPlay = !reduced
        stories.autoAdvance = !reduced && !touchExploration
    }
    // Reopens only when stories or code change; a later switch of touch exploration does not
    // reopen. A non-empty code always opens through the share path, even under touch exploration.
    // Only an empty code can take the talkback path.
    DisposableEffect(stories, code) {
        when {
            code.isNotEmpty() -> stories.open(code, ClipLastMoor.SHARE)
            touchExploration -> stories.openTalkback(code)
            else -> stories.open(code)
        }
        onDispose { stories.closing() }
    }
    /** Every way out of the viewer (back, button, swipe, talkback) goes through here. */
    val leave: (ClipClose) -> Unit = { end ->
        stories.close(end)
        onExit(null)
    }
    OcBackHandler { leave(ClipClose.BACK) }

    /** A close requested from outside the viewer leaves through the same door. */
    LaunchedEffect(stories) {
        snapshotFlow { stories.closeRequested }
            .collect { request -> if (request != null) leave(request) }
    }
    // With no playingId nothing is collected. A new lambda instance restarts the collection.
    LaunchedEffect(playingId, stories) {
        if (playingId != null) {
            snapshotFlow { playingId.invoke() }
                .collect { id -> stories.onPlaying(id) }
        }
    }

    // Set just before the share sheet opens. The next resume clears it and reports the return
    // once. A resume with no share pending does nothing.
    var sharing by remember { mutableStateOf(false) }
    val lifecycle = LocalOcLifecycle.current
    lifecycle.OnResume(stories) {
        if (sharing) {
            sharing = false
            stories.shareReturned()
        }
    }

    // Each derived value notifies only when its own field changes, so a progress tick does not
    // recompose readers of the deck, index or phase.
    val deck by remember(stories) { derivedStateOf { stories.ui.deck } }
    val index by remember(stories) { derivedStateOf { stories.ui.index } }
    val phase by remember(stories) { derivedStateOf { stories.ui.phase } }
    val notice by remember(stories) { derivedStateOf { stories.ui.notice } }
    val finding by remember(stories) { derivedStateOf { stories.ui.finding } }

    /** The page only counts when it is OF the current element. */
    val entry: ClipDeckEntry? = deck.getOrNull(index)
    // While read still holds an earlier element's page, this is null. Header, stage and actions
    // then fall back to the entry or the loading state instead of showing stale data.
    val page: ClipPage? = read.ui.value?.takeIf { it.code == entry?.code }

    val oc = LocalOcColors.current
    val ground = Color(oc.ground)
    // Recomputed only when the page tint or the palette changes, not on every composition.
    val backdrop = remember(page?.tint, oc) {
        Color(clipBackdrop(oc.ground, page?.tint, listOf(oc.text, oc.textMuted)))
    }
    val tint by animateColorAsState(
        targetValue = backdrop,
        animationSpec = if (reduced) snap() else tween(BACKDROP_MS),
        label = "backdrop",
    )
    /** The smoothed progress drives the bars and the wave; the smoothing is visual only. */
    val smooth = remember { Animatable(0f) }
    // Collection is sequential: each animateTo finishes before the next progress value is taken.
    // The bars may trail the real progress by up to PROGRESS_MS. Restarts when reduced motion
    // changes so the new mode applies at once.
    LaunchedEffect(stories, reduced) {
        snapshotFlow { stories.ui.progress }
            .collect { value ->
                if (reduced) smooth.snapTo(value)
                else smooth.animateTo(value, tween(PROGRESS_MS, easing = FastOutSlowInEasing))
            }
    }

    val density = LocalDensity.current
    val closePx = with(density) { OcDimens.clipSwipeClose.toPx() }
    val sidePx = with(density) { OcDimens.clipSwipeSide.toPx() }
    var dragY by remember { mutableFloatStateOf(0f) }
    val scope = rememberCoroutineScope()
    /** Left and right swap in right-to-left layouts. */
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    // The gesture blocks are not keyed on rtl or reduced motion. Reading these holders gives the
    // current value without restarting a gesture in progress.
    val rtlNow = rememberUpdatedState(rtl)
    val reducedNow = rememberUpdatedState(reduced)

    val label = ocString(OcStr.clip_story_label)
    val playLabel = ocString(OcStr.clip_story_play)
    val pauseLabel = ocString(OcStr.clip_story_pause)
    val nextLabel = ocString(OcStr.clip_story_next)
    val prevLabel = ocString(OcStr.clip_story_previous)
    val closeLabel = ocString(OcStr.clip_story_close)
    val shareLabel = ocString(OcStr.clip_story_share)
    // HELD counts as listening, so the control shows pause while a finger holds the stage.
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
    // With no current entry there is nothing to share and the tap does nothing.
    val shareStory = {
        if (entry != null) {
            // Set before handing off so the return from the share sheet is caught on resume.
            sharing = true
            onShareSite(stories.shareLink(entry), shareLabel)
        }
    }

    val primaryLabel = when (notice) {
        ClipNotice.DRIFT -> ocString(OcStr.clip_listen_around)
        // Without a loaded page the start time reads as 0.
        ClipNotice.EPISODE_ONLY -> ocString(OcStr.clip_play_episode_from, clipClock(page?.startMs ?: 0L))
        else ->
            if (page?.chapter == true) ocString(OcStr.clip_listen_full_chapter)
            else ocString(OcStr.clip_listen_full)
    }
    // A drift notice swaps the action to listening around the moment. The label above changes with
    // it, so both must stay in step.
    val primaryAction = if (notice == ClipNotice.DRIFT) listenAround else openFull
    /** Play/pause only works when there is something that can play. */
    val toggleable = when (phase) {
        ClipPhase.LOADING -> false

        // Under a notice, only these three leave play/pause usable; every other notice makes it
        // inert.
        ClipPhase.NOTICE ->
            notice == ClipNotice.PLAY_FAILED ||
                notice == ClipNotice.OFFLINE ||
                notice == ClipNotice.UNAVAILABLE

        else -> true
    }
    // Null when there is no notice, in which case the finding text explains the inert control.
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
            // The action stays listed but does nothing when playback can't toggle. It still
            // reports handled so the screen reader does not treat it as a failure.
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

    // The translation comes before the background, so the whole screen, backdrop included, slides
    // with the drag.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .ocTestId("clips.root")
            .semantics { contentDescription = label }
            .graphicsLayer { translationY = dragY }
            .background(ground)
            .drawBehind {
                // Tint fades to ground over the top 85% of the height; e.g. at 2000 px tall, rows
                // below 1700 px are plain ground.
                drawRect(Brush.verticalGradient(0f to tint, BACKDROP_TOP_SHARE to ground))
            },
    ) {
        Column(Modifier.fillMaxSize().systemBarsPadding()) {
            Spacer(Modifier.height(OcDimens.smallGap))
            // The position is passed one-based, e.g. index 2 in a 7-entry deck passes 3 and 7.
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
                // The header prefers the parent artwork, while the stage prefers the entry's own
                // artwork.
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
                        // A blank parent title falls back to the entry title, and to empty text
                        // with no entry.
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
                val toggleBase = Modifier
                    .sizeIn(minWidth = OcDimens.minTouch, minHeight = OcDimens.minTouch)
                    .ocTestId("clips.playpause")
                Box(
                    modifier = if (toggleable) {
                        toggleBase.ocClickable(if (listening) pauseLabel else playLabel, Role.Button) {
                            stories.toggle()
                        }
                    } else {
                        // Inert: no click handler, dimmed, and announced as disabled with the
                        // reason as its state.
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
                        // Passing a no-op onLongPress means a long press never also counts as a
                        // tap, so holding to pause and letting go does not advance. Every press,
                        // short ones included, holds and then releases. tryAwaitRelease also
                        // returns on cancel, so release always follows hold.
                        detectTapGestures(
                            onLongPress = { },
                            onPress = {
                                stories.hold()
                                tryAwaitRelease()
                                stories.release()
                            },
                            onTap = { point ->
                                val forward = point.x > size.width / 2f
                                if (forward != rtlNow.value) stories.next(ClipAdvance.TAP)
                                else stories.previous(ClipAdvance.TAP)
                            },
                        )
                    }
                    .pointerInput(stories, closePx, sidePx) {
                        // Runs in the composition scope rather than the gesture's, so the spring
                        // back finishes after the pointer block moves on.
                        fun back() {
                            val from = dragY
                            scope.launch {
                                animate(from, 0f) { value, _ -> dragY = value }
                            }
                        }
                        // Totals for one drag only; onDragStart zeroes them, so a new drag never
                        // inherits the last one's distance.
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
                            dx += amount.x
                            dy += amount.y
                            // Only a downward offset is drawn; an upward drag leaves the screen in
                            // place. Under reduced motion the screen does not follow the finger,
                            // but dy still adds up, so a swipe can still close.
                            if (!reducedNow.value) dragY = dy.coerceAtLeast(0f)
                        }
                    },
            ) {
                Crossfade(
                    targetState = entry?.artwork ?: page?.parentArtwork,
                    modifier = Modifier.fillMaxSize(),
                    animationSpec = if (reduced) snap() else tween(FADE_MS),
                    label = "stageArt",
                ) { artwork ->
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        // The art is 30% of the stage width, e.g. 108 dp on a 360 dp wide stage.
                        Tile(artwork, maxWidth * STAGE_ART_SHARE, OcDimens.clipHeaderArtCorner)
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
                val loaded = page != null
                val hasTarget = page?.mediaTarget != null
                val primaryBase = Modifier
                    .weight(1f)
                    .heightIn(min = OcDimens.clipActionHeight)
                    .clip(CircleShape)
                    .background(colors.tertiary)
                    .ocTestId("clips.primary")
                // A loaded page with no media target gets a spacer instead of a button, so the
                // share button keeps its place at the end.
                if (loaded && !hasTarget) {
                    Spacer(Modifier.weight(1f))
                } else {
                    Box(
                        modifier = if (loaded) {
                            primaryBase.ocClickable(primaryLabel, Role.Button, primaryAction)
                        } else {
                            // Before the page loads the button shows its label but is inert, with
                            // the finding text as its state.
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
                // Always clickable; the tap does nothing while there is no current entry.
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
private const val FADE_MS = 300

private const val BACKDROP_MS = 450
private const val PROGRESS_MS = 120

/**
 * The same opacity Material uses for disabled content.
 */
private const val TAP_ALPHA_DISABLED = 0.38f
private const val BACKDROP_TOP_SHARE = 0.85f

private const val GLOW_ALPHA = 0.55f
private const val TRACK_ALPHA = 0.3f

private const val MUTED_ALPHA = 0.9f
private const val STAGE_ART_SHARE = 0.3f

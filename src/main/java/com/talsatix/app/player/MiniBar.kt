/*
 * Draws the player's bottom bar from a PlaybackPort's now-playing state, as either a compact row
 * or a wider row with more transport controls. MiniBar picks the state to show, then either hands
 * everything to WideMiniBar or draws the compact row itself. Both layouts build the same open
 * modifier from onOpen, so the artwork and the text column act as one tap target. WideMiniBar
 * polls the port's position while on-demand media plays and feeds it, with queue facts, to
 * transportSlots. The slots it returns decide how the previous and next buttons behave through
 * previousTap and nextTap, and BarButton draws each icon button's hover and press disc.
 */
package com.talsatix.app.player

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsBottomHeight
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocClickable
import com.talsatix.app.theme.ocTestId
import com.talsatix.app.ui.Artwork
import com.talsatix.shared.catalog.stationLogoFallback
import com.talsatix.shared.player.NowState
import com.talsatix.shared.player.PlayableKind
import com.talsatix.shared.player.PlaybackPort
import com.talsatix.shared.player.SkipDir
import com.talsatix.shared.player.SkipLengths
import com.talsatix.shared.player.skipLabel
import com.talsatix.shared.player.skipLong
import com.talsatix.ui.icons.OcIcon
import com.talsatix.ui.icons.ocIcon
import com.talsatix.ui.locale.LocalOcLocale
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString
import kotlinx.coroutines.delay
import com.talsatix.shared.player.SeekBy

/**
 * Test tag on the text column that opens the player, set in both layouts.
 */
const val MINI_BAR_OPEN_ID = "desktop.minibar.open"

/**
 * Test tag on the compact layout's continue line, which only exists when continueLine returns a
 * value.
 */
const val MINI_BAR_CONTINUE_ID = "desktop.minibar.continue"

/**
 * Test tag on the artwork in both layouts.
 */
const val MINI_BAR_ART_ID = "desktop.minibar.art"

@Composable
fun MiniBar(
    p: PlaybackPort,
    onOpen: (() -> Unit)? = null,
    wide: Boolean = false,
    onUpNext: (() -> Unit)? = null,
    progress: (() -> Long)? = null,
    onAirArtwork: String? = null,
    skip: SkipLengths? = null,
    shown: NowState? = null,
    busy: Boolean = false,
) {
    // An explicit shown state wins over p.now; when both are null the composable returns at once
    // and draws nothing.
    val now = shown ?: p.now ?: return
    if (wide) {
        // Only the wide layout uses progress, onAirArtwork, skip and onUpNext, and only the
        // compact one uses busy. The default progress reads p.positionMs and is remembered per
        // port, so the lambda stays the same object across recompositions.
        WideMiniBar(
            p = p,
            now = now,
            onOpen = onOpen,
            onUpNext = onUpNext,
            progress = progress ?: remember(p) { p::positionMs },
            onAirArtwork = onAirArtwork,
            skip = skip ?: SkipLengths(),
        )
        // Returning here keeps the compact row from also being drawn under the wide one.
        return
    }
    // The click label falls back to the generic now-playing string when the title is blank, so the
    // target never has an empty label.
    val openLabel = now.title.ifBlank { ocString(OcStr.np_label) }
    // Applied to both the artwork and the text column; with onOpen null both stay plain and cannot
    // be tapped.
    val open =
        if (onOpen != null) {
            Modifier
                .ocClickable(openLabel, role = Role.Button, onClick = onOpen)
        } else {
            Modifier
        }
    // A Box rather than a Row, so the busy indicator can be drawn over the top edge of the row.
    Box(
        modifier =
            Modifier
                .fillMaxWidth()
                .height(BarHeight)
                .background(MaterialTheme.colorScheme.surfaceVariant),
        contentAlignment = Alignment.TopStart,
    ) {
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.spacedBy(OcDimens.gap),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The artwork is a square as tall as the bar and sits flush with the left edge, so
            // only its right corners are rounded. Only live kinds get a fallback built from
            // stationLogoFallback(now.artwork).
            Artwork(
                url = now.artwork,
                null,
                modifier =
                    Modifier
                        .size(BarHeight)
                        .clip(RoundedCornerShape(topEnd = 6.dp, bottomEnd = 6.dp))
                        .then(open)
                        .testTag(MINI_BAR_ART_ID),
                fallbackUrl = if (now.kind.isLive) stationLogoFallback(now.artwork) else null,
            )
            // weight(1f) gives the text all the width the buttons leave, and one-line ellipsis
            // keeps long titles from pushing the buttons off the row.
            Column(
                modifier =
                    Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .testTag(MINI_BAR_OPEN_ID)
                        .then(open),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = now.title,
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.bodyLarge,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // When continueLine returns a pair, it replaces the subtitle: the first value is
                // the string id, formatted with the second value when that is not null.
                val cont = continueLine(now)
                if (cont != null) {
                    Text(
                        text = cont.second?.let { ocString(cont.first, it) } ?: ocString(cont.first),
                        modifier = Modifier.testTag(MINI_BAR_CONTINUE_ID),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                } else {
                    // With no continue line and a null subtitle, the title is the only text,
                    // centred vertically.
                    now.subtitle?.let { sub ->
                        Text(
                            text = sub,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                    }
                }
            }
            // Skip buttons are left out for live kinds, while play/pause is always drawn; each
            // click lambda is remembered per port.
            if (!now.kind.isLive) {
                BarButton(
                    icon = OcIcon.skip_back,
                    label = ocString(OcStr.sound_skip_back),
                    onClick = remember(p) { { p.skip(SkipDir.BACK) } },
                )
            }
            BarButton(
                icon = if (now.playing) OcIcon.pause else OcIcon.play,
                label = ocString(if (now.playing) OcStr.player_pause else OcStr.player_play),
                modifier = Modifier.ocTestId("mini.play"),
                onClick = remember(p) { p::toggle },
            )
            if (!now.kind.isLive) {
                BarButton(
                    icon = OcIcon.skip_forward,
                    label = ocString(OcStr.sound_skip_forward),
                    onClick = remember(p) { { p.skip(SkipDir.FORWARD) } },
                )
            }
            // Trailing gap so the last button does not touch the bar's right edge.
            Box(modifier = Modifier.width(OcDimens.smallGap))
        }
        // A 2dp indeterminate line along the top edge; the Box's TopStart alignment puts it over
        // the row instead of pushing the row down.
        if (busy) {
            LinearProgressIndicator(
                modifier = Modifier.fillMaxWidth().height(2.dp).align(Alignment.TopStart),
            )
        }
    }
}

@Composable
private fun WideMiniBar(
    p: PlaybackPort,
    now: NowState,
    onOpen: (() -> Unit)?,
    onUpNext: (() -> Unit)?,
    progress: () -> Long,
    onAirArtwork: String?,
    skip: SkipLengths,
) {
    val openLabel = now.title.ifBlank { ocString(OcStr.np_label) }
    val open =
        if (onOpen != null) {
            Modifier
                .ocClickable(openLabel, role = Role.Button, onClick = onOpen)
        } else {
            Modifier
        }
    // The clock formatter comes from the current locale and is remembered per locale, so it is
    // only rebuilt when the locale changes.
    val loc = LocalOcLocale.current
    val clock = remember(loc) { loc::clock }
    // Seeded once from progress() on first composition; after that only the effect below and the
    // previous tap write it.
    var pos by remember { mutableLongStateOf(progress()) }
    // Restarts when the media id or the playing flag changes. For live kinds the loop never runs
    // and pos keeps its last value. When paused it reads the position once and stops, so the clock
    // matches the paused spot. When playing it reads it again every 1000ms until the key changes.
    LaunchedEffect(now.mediaId, now.playing) {
        while (!now.kind.isLive) {
            pos = progress()
            if (!now.playing) break
            delay(1_000L)
        }
    }
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.surfaceVariant),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(WideBarHeight)
                    .padding(horizontal = OcDimens.gap),
            horizontalArrangement = Arrangement.spacedBy(OcDimens.gap),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Song art is only looked for on live kinds, taking onAirArtwork first and then
            // now.songArtwork; on-demand items use now.artwork.
            val song = if (now.kind.isLive) onAirArtwork ?: now.songArtwork else null
            Artwork(
                url = song ?: now.artwork,
                null,
                modifier =
                    Modifier
                        .size(WideArt)
                        .clip(RoundedCornerShape(8.dp))
                        .then(open)
                        .testTag(MINI_BAR_ART_ID),
                fallbackUrl =
                    when {
                        // On-demand items get no fallback. If a live item shows song art "a" and
                        // its station art is "b", a failed "a" falls back to "b". Otherwise the
                        // station logo fallback is used.
                        !now.kind.isLive -> null
                        song != null && song != now.artwork -> now.artwork
                        else -> stationLogoFallback(now.artwork)
                    },
            )
            Column(
                modifier =
                    Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .testTag(MINI_BAR_OPEN_ID)
                        .then(open),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = now.title,
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.bodyLarge,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // Live kinds show a pill in place of the elapsed-time clock, which would not
                // advance for them anyway.
                if (now.kind.isLive) {
                    LivePill(playing = now.playing)
                } else {
                    Text(
                        text = clock(pos),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 1,
                    )
                }
            }
            // Recomputed on every recomposition, so the slots follow pos as it ticks each second.
            // Chapter history comes from now.index > 0, and item history comes from whether the
            // port has a previous item.
            val slots =
                transportSlots(
                    controlsFor(now = now),
                    chapters = false,
                    compact = true,
                    backPill = false,
                    upNext = p.queue.isNotEmpty(),
                    positionMs = pos,
                    hasPreviousItem = p.previousItem != null,
                    book = now.kind == PlayableKind.AUDIOBOOK_CHAPTER,
                    hasPreviousChapter = now.index > 0,
                )
            // Disabled only when the slots say OFF. The click lambda is remembered on both p and
            // slots, so it is rebuilt whenever the slots change. After a step, pos is read back
            // from the port at once instead of waiting up to a second for the poll.
            BarButton(
                icon = OcIcon.skip_back,
                label = previousLabel(p, slots.previous),
                enabled = slots.previous != PrevMode.OFF,
                modifier = Modifier.testTag("bar.prev"),
                onClick =
                    remember(p, slots) {
                        {
                            previousTap(p, slots.previous) {
                                pos = p.positionMs()
                            }
                        }
                    },
            )
            // One container colour shared by both time-skip buttons, so they read as a pair around
            // play/pause.
            val disc = MaterialTheme.colorScheme.surfaceContainerHigh
            // The time-skip buttons only exist for on-demand kinds. Their short text and spoken
            // label both come from the configured back and forward lengths.
            if (!now.kind.isLive) {
                SkipButton(
                    text = ocString(OcStr.sound_skip_back_short, skipLabel(skip.back)),
                    label = ocString(OcStr.sound_back_desc, skipLong(skip.back)),
                    onClick = remember(p) { { p.skip(SkipDir.BACK) } },
                    modifier = Modifier.testTag("bar.skip.back"),
                    fill = disc,
                )
            }
            // Play/pause is drawn in every state, live included, and toggles the port.
            GlyphButton(
                icon = if (now.playing) OcIcon.pause else OcIcon.play,
                label = ocString(if (now.playing) OcStr.player_pause else OcStr.player_play),
                onClick = remember(p) { p::toggle },
                modifier = Modifier.testTag("bar.play").pointerHoverIcon(PointerIcon.Hand),
                filled = true,
            )
            if (!now.kind.isLive) {
                SkipButton(
                    text = ocString(OcStr.sound_skip_forward_short, skipLabel(skip.forward)),
                    label = ocString(OcStr.sound_forward_desc, skipLong(skip.forward)),
                    onClick = remember(p) { { p.skip(SkipDir.FORWARD) } },
                    modifier = Modifier.testTag("bar.skip.forward"),
                    fill = disc,
                )
            }
            // Enabled only when the slots allow next and the queue is not empty; nextTap also
            // checks the index against the queue count.
            BarButton(
                icon = OcIcon.skip_forward,
                label = nextLabel(p, slots.next),
                enabled = slots.next && p.queue.isNotEmpty(),
                modifier = Modifier.testTag("bar.next"),
                onClick = remember(p) { { nextTap(p) } },
            )
            // The up-next button only appears when a callback is given, and the test id sits on
            // its wrapping Box.
            if (onUpNext != null) {
                Box(modifier = Modifier.ocTestId("bar.upnext")) {
                    BarButton(
                        icon = OcIcon.list,
                        label = ocString(OcStr.player_up_next),
                        onClick = onUpNext,
                    )
                }
            }
        }
        // A spacer as tall as the navigation-bar inset, so the controls sit above the system bar
        // and the bar colour reaches the screen edge.
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .windowInsetsBottomHeight(WindowInsets.navigationBars),
        )
    }
}

@Composable
private fun BarButton(
    icon: OcIcon,
    label: String,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val p = MaterialTheme.colorScheme
    // One interaction source feeds hoverable, the clickable and both state readers, so hover and
    // press are tracked together.
    val src = remember { MutableInteractionSource() }
    val hovered by src.collectIsHoveredAsState()
    val pressed by src.collectIsPressedAsState()
    // Pressed is checked before hovered, so a pressed button shows the 22% onSurface tint over
    // surfaceVariant instead of the 12% hover tint. At rest the disc is transparent, and each
    // change fades over 120ms.
    val disc by animateColorAsState(
        targetValue =
            when {
                pressed -> p.onSurface.copy(alpha = 0.22f).compositeOver(p.surfaceVariant)
                hovered -> p.onSurface.copy(alpha = 0.12f).compositeOver(p.surfaceVariant)
                else -> Color.Transparent
            },
        animationSpec = tween(120),
    )
    // hoverable is applied even when disabled, so a disabled button still shows the hover disc,
    // though it can never show the pressed one.
    val outer =
        modifier
            .hoverable(src)
            .then(
                if (enabled) {
                    Modifier
                        .ocClickable(label, role = Role.Button, interaction = src, onClick = onClick)
                        .pointerHoverIcon(PointerIcon.Hand)
                } else {
                    // A disabled button has no click handler, but it still exposes its label and a
                    // disabled flag to accessibility as a single merged node.
                    Modifier.semantics(mergeDescendants = true) {
                        contentDescription = label
                        disabled()
                    }
                },
            )
    Box(modifier = outer, contentAlignment = Alignment.Center) {
        // The 40dp circle holds the 24dp icon, leaving an 8dp ring of disc on each side.
        Box(
            modifier =
                Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(disc),
            contentAlignment = Alignment.Center,
        ) {
            // The icon has no description of its own because the outer modifier carries the label.
            // A disabled icon is drawn at 0.38 alpha.
            Icon(
                painter = ocIcon(icon),
                contentDescription = null,
                modifier = Modifier.size(24.dp).alpha(if (enabled) 1f else 0.38f),
                tint = p.onSurface,
            )
        }
    }
}

/**
 * Row height of the wide bar; the 56dp art leaves 12dp above and below it.
 */
private val WideBarHeight = 80.dp

private val WideArt = 56.dp

/**
 * Height of the compact bar, which is also the side of its square artwork.
 */
private val BarHeight = 64.dp

/** The spoken label of the bar's previous button for [mode]. */
@Composable
private fun previousLabel(p: PlaybackPort, mode: PrevMode): String =
    ocString(
        when (mode) {
            PrevMode.CHAPTER -> OcStr.np_prev_chapter
            PrevMode.ITEM -> OcStr.np_previous_item
            // START and OFF share the generic label, so a disabled button still gets a meaningful
            // description.
            PrevMode.START, PrevMode.OFF -> OcStr.np_previous
        },
    )

/**
 * Runs the previous button for [mode]: a book chapter restarts once past its first seconds or
 * steps to the chapter before; START restarts the item; ITEM plays the previous item. [after]
 * runs once the step is asked for.
 */
private fun previousTap(p: PlaybackPort, mode: PrevMode, after: () -> Unit) {
    when (mode) {
        // In chapter mode the current chapter restarts when the position is past
        // PREVIOUS_RESTART_MS or the queue is on its first row. Otherwise the row before plays:
        // with queueCurrent 3 near the chapter start, this plays row 2.
        PrevMode.CHAPTER ->
            if (p.positionMs() > PREVIOUS_RESTART_MS || p.queueCurrent <= 0) p.seekTo(0L, SeekBy.CHAPTER)
            else p.playAt(p.queueCurrent - 1)
        PrevMode.START -> p.seekTo(0L, SeekBy.SLIDER)
        // When there is no previous item nothing plays, but after() still runs below.
        PrevMode.ITEM -> p.previousItem?.let { p.playNow(it) }
        // OFF returns before after(), so the position is not read again.
        PrevMode.OFF -> return
    }
    after()
}

/** The spoken label of the bar's next button. */
@Composable
private fun nextLabel(p: PlaybackPort, next: Boolean): String = ocString(OcStr.np_next_up)

/** Plays the queue's next row, when there is one. */
private fun nextTap(p: PlaybackPort) {
    // With queueCurrent 4 and queueCount 5, next is 5, which is not below 5, so nothing plays.
    val next = p.queueCurrent + 1
    if (next < p.queueCount) p.playAt(next)
}

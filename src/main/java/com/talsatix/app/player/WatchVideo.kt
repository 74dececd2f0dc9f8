package com.talsatix.app.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocClickable
import com.talsatix.app.theme.ocTestId
import com.talsatix.app.theme.ocTestIdRoot
import com.talsatix.shared.station.TrackRow
import com.talsatix.shared.video.FailKind
import com.talsatix.shared.video.VideoAffordance
import com.talsatix.shared.video.VideoPhase
import com.talsatix.shared.video.VideoSession
import com.talsatix.shared.video.VideoState
import com.talsatix.shared.video.WatchResult
import com.talsatix.shared.video.videoAffordance
import com.talsatix.shared.video.videoIdOrNull
import com.talsatix.shared.video.youtubeSearchUrl
import com.talsatix.shared.video.youtubeWatchUrl
import com.talsatix.ui.icons.OcIcon
import com.talsatix.ui.icons.ocIcon
import com.talsatix.ui.platform.LocalSiteOpener
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import androidx.compose.foundation.layout.RowScope

/** Largest inline video box, in dp. */
internal const val VIDEO_MAX_W = 936f

/**
 * Height cap. 936 × 9/16 is 526.5, so with both default caps the width cap binds first.
 */
internal const val VIDEO_MAX_H = 527f

/** Height of the video header, in dp. */
internal const val VIDEO_HEADER_DP = 56f

/**
 * Opens a video id through the session when there is one, else hands its watch URL to
 * [browser]; an id without a watch URL is invalid.
 */
fun openVideo(
    session: VideoSession?,
    id: String,
    browser: (String) -> Boolean,
): WatchResult {
    // A session takes precedence, and the browser is then never called. The id reaches the session
    // without the watch-URL check below.
    if (session != null) return session.watch(id)
    // No watch URL means INVALID, and the browser is not asked.
    val url = youtubeWatchUrl(id) ?: return WatchResult.INVALID
    return if (browser(url)) WatchResult.HANDED_OFF else WatchResult.OPEN_FAILED
}

/**
 * Fits a 16:9 box inside the available space, capped at [maxW] by [maxH]; returns its width
 * and height.
 */
internal fun videoBox(
    availW: Float,
    availH: Float,
    maxW: Float = VIDEO_MAX_W,
    maxH: Float = VIDEO_MAX_H,
): Pair<Float, Float> {
    // Height allowed is the smaller of the height cap and the space, widened to 16:9, then capped
    // by the space and the width cap. With 1200 by 600 available: 527 × 16/9 ≈ 936.9, and the
    // width cap makes it 936, so the box is 936 by 526.5. With 320 by 800 it is 320 by 180. A
    // negative available height (space shorter than the header) gives a zero box, never a negative
    // one.
    val w = min(maxW, min(availW, min(maxH, availH) * 16f / 9f)).coerceAtLeast(0f)
    // The height always follows from the width at 9/16.
    return w to w * 9f / 16f
}

/** [box] inset by [top] and [bottom]; the bottom never rises above the inset top. */
internal fun videoContentRect(box: Rect, top: Float, bottom: Float): Rect =
    Rect(box.left, box.top + top, box.right, max(box.top + top, box.bottom - bottom))

/** True where the full-screen toggle expands the video rather than going full screen. */
val LocalVideoFullIsExpand = staticCompositionLocalOf { false }

val LocalWideVideo = compositionLocalOf<(@Composable (Modifier) -> Unit)?> { null }

/** Video player header: title, full-screen (or expand) toggle and close. */
@Composable
internal fun VideoHeader(
    full: Boolean,
    onFull: () -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = MaterialTheme.colorScheme
    // Where the toggle expands, it is labelled expand/collapse instead of full screen.
    val fullLabel =
        ocString(
            if (LocalVideoFullIsExpand.current) {
                if (full) OcStr.video_collapse else OcStr.video_expand
            } else {
                if (full) OcStr.video_exit_full_screen else OcStr.video_full_screen
            },
        )
    val closeLabel = ocString(OcStr.video_close)
    Row(modifier, Arrangement.spacedBy(OcDimens.gap), Alignment.CenterVertically) {
        Text(
            ocString(OcStr.video_title),
            color = colors.onSurface,
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.weight(1f).padding(start = OcDimens.gap),
        )
        Text(
            fullLabel,
            color = colors.primary,
            style = MaterialTheme.typography.labelLarge,
            modifier = Modifier
                .heightIn(min = OcDimens.minTouch)
                .ocClickable(fullLabel, Role.Button, onFull)
                .ocTestId("video.full")
                .padding(horizontal = OcDimens.gap)
                .wrapContentHeight(),
        )
        Text(
            closeLabel,
            color = colors.onSurfaceVariant,
            style = MaterialTheme.typography.labelLarge,
            modifier = Modifier
                .heightIn(min = OcDimens.minTouch)
                .ocClickable(closeLabel, Role.Button, onClose)
                .ocTestId("video.close")
                .padding(horizontal = OcDimens.gap)
                .wrapContentHeight(),
        )
    }
}

/**
 * Hosts the video [view]. Inline, the stage sits at [rect] (or fills) and the player is fitted
 * 16:9 below the header, or under a translucent header in full screen; otherwise the player
 * fills the stage.
 */
@Composable
internal fun VideoStage(
    inline: Boolean,
    full: Boolean,
    rect: Rect?,
    onFull: () -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
    view: @Composable (Modifier) -> Unit,
) {
    val density = LocalDensity.current
    val frame =
        if (inline && !full && rect != null) {
            // The rect is in pixels. The offset takes pixels, rounded to whole ones, while the
            // size is converted to dp through the current density.
            Modifier
                .offset { IntOffset(rect.left.roundToInt(), rect.top.roundToInt()) }
                .size(
                    with(density) { (rect.right - rect.left).toDp() },
                    with(density) { (rect.bottom - rect.top).toDp() },
                )
        } else {
            Modifier.fillMaxSize()
        }
    // Black behind the player unless it is shown inline and not full screen.
    val bg = if (inline && !full) MaterialTheme.colorScheme.background else Color.Black
    // Frame first, so the caller's modifier and the background apply within the placed and sized
    // frame.
    BoxWithConstraints(frame.then(modifier).ocTestIdRoot().background(bg)) {
        // The header takes layout space only inline and not in full screen; otherwise the video is
        // fitted to the whole stage.
        val header = if (inline && !full) VIDEO_HEADER_DP else 0f
        val box =
            if (inline) {
                // In full screen only the available space limits the fitted box.
                val maxW = if (full) Float.MAX_VALUE else VIDEO_MAX_W
                val maxH = if (full) Float.MAX_VALUE else VIDEO_MAX_H
                // Stage height minus header can go negative; videoBox then returns a zero box.
                val (w, h) = videoBox(maxWidth.value, maxHeight.value - header, maxW, maxH)
                Modifier
                    .align(Alignment.TopCenter)
                    .offset(y = (header + (maxHeight.value - header - h) / 2f).dp)
                    .size(w.dp, h.dp)
            } else {
                Modifier.fillMaxSize()
            }
        // The player is placed before the header, so the header draws on top of it; in full screen
        // the translucent bar relies on this order.
        view(box)
        if (inline) {
            // In full screen the header overlays the top of the video on a translucent bar.
            VideoHeader(
                full = full,
                onFull = onFull,
                onClose = onClose,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .fillMaxWidth()
                    .height(if (full) VIDEO_HEADER_DP.dp else header.dp)
                    .then(
                        if (full) {
                            // Translucent so the video stays visible under the header in full
                            // screen.
                            Modifier.background(Color.Black.copy(alpha = 0.45f))
                        } else {
                            Modifier
                        },
                    ),
            )
        }
    }
}

/** Opens a video id and flags an open the browser refused. */
@Composable
private fun rememberVideoOpener(): (String) -> Unit {
    val session = LocalVideoSession.current
    val browser = LocalSiteOpener.current
    val openFailed = LocalVideoOpenFailed.current
    // Every open rewrites the flag, so a later open that is not refused clears an earlier refusal.
    return { id -> openFailed.value = openVideo(session, id) { browser.openUrl(it, true) } == WatchResult.OPEN_FAILED }
}

/** The session's video state, observed while composed; idle without a session. */
@Composable
fun videoState(): VideoState {
    val session = LocalVideoSession.current
    // Keyed on the session, so a new session starts from its own current state instead of the old
    // one's last value.
    val state = remember(session) { mutableStateOf(session?.state ?: VideoState.Idle) }
    DisposableEffect(session) {
        // Read again here because the state may change between composition and the observer being
        // attached.
        state.value = session?.state ?: VideoState.Idle
        val off = session?.observe { state.value = it }
        // Detaches from the old session when the session changes or this leaves composition.
        onDispose { off?.invoke() }
    }
    return state.value
}

/** The find this track's search holds, or null where `videoAffordance` doesn't ask for one. */
@Composable
fun rememberVideoFind(track: TrackRow): VideoFind? {
    val resolver = LocalVideoResolver.current
    val open = rememberVideoOpener()
    val a =
        videoAffordance(track, true, resolver != null)
            as? VideoAffordance.Find ?: return null
    // A new artist, title or resolver builds a new find. Found ids go through the same opener, so
    // a refused open is flagged as for a watch tap.
    val find = remember(a.artist, a.title, resolver) { VideoFind(resolver!!, a.artist, a.title) { open(it) } }
    // The find is disposed when it is replaced or when this leaves composition.
    DisposableEffect(find) { onDispose { find.cancel() } }
    return find
}

/** A video icon for a track: watch when it has a video id, else find through [find]. */
@Composable
fun TrackVideoAction(
    track: TrackRow,
    tag: String,
    find: VideoFind? = null,
) {
    // A valid video id takes precedence over any find; with neither, nothing is drawn.
    val id = videoIdOrNull(track.videoId)
    if (id != null) {
        VideoButton(id, tag)
    } else if (find != null) {
        val s = ocString(OcStr.video_find)
        val label = "$s. ${ocString(whereKey(LocalVideoSession.current != null))}"
        VideoIcon(label, tag, onTap = { find.start() }, spinning = find.phase == FindPhase.LOOKING)
    }
}

/** A round, touch-sized video icon button; a spinner while [spinning]. */
@Composable
private fun VideoIcon(
    label: String,
    tag: String,
    onTap: () -> Unit,
    spinning: Boolean = false,
) {
    Box(
        modifier =
            Modifier
                .size(OcDimens.minTouch)
                .clip(CircleShape)
                .ocClickable(label, Role.Button, onTap)
                .ocTestId(tag),
        contentAlignment = Alignment.Center,
    ) {
        if (spinning) {
            // Same size as the icon, so the button does not resize while spinning.
            CircularProgressIndicator(modifier = Modifier.size(IconSize), strokeWidth = 2.dp)
        } else {
            Icon(
                painter = ocIcon(OcIcon.video),
                contentDescription = null,
                modifier = Modifier.size(IconSize),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

private val IconSize = 22.dp

/** Where a video action plays: here with a video session, otherwise on YouTube. */
private fun whereKey(hasHost: Boolean): OcStr = if (hasHost) OcStr.video_plays_here else OcStr.video_opens_on_youtube

/** Watch button for a known video id. */
@Composable
fun VideoButton(
    id: String,
    tag: String,
) {
    val open = rememberVideoOpener()
    val s = ocString(OcStr.video_watch)
    val label = "$s. ${ocString(whereKey(LocalVideoSession.current != null))}"
    VideoIcon(label, tag, onTap = { open(id) })
}

/**
 * A video action cell: watch when the track has a video id, else find; a spinner while the
 * find is looking.
 */
@Composable
fun RowScope.WatchCell(
    track: TrackRow,
    tag: String,
    find: VideoFind?,
    short: Boolean = false,
) {
    val open = rememberVideoOpener()
    val id = videoIdOrNull(track.videoId)
    val colors = MaterialTheme.colorScheme
    val where = ocString(whereKey(LocalVideoSession.current != null))
    val text = ocString(if (id != null) OcStr.video_watch else OcStr.video_find)
    val caption = if (!short) text else ocString(if (id != null) OcStr.video_short else OcStr.video_find_short)
    // A known id wins over the find, so a find still looking shows no spinner once the track has
    // an id.
    val looking = id == null && find?.phase == FindPhase.LOOKING
    Column(
        Modifier
            .weight(1f)
            .heightIn(min = OcDimens.nowActionCell)
            .clip(RoundedCornerShape(OcDimens.cardCorner))
            .ocClickable("$text. $where", Role.Button) {
                // With neither an id nor a find, a tap does nothing.
                if (id != null) open(id) else find?.start()
            }
            .ocTestId(tag),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (looking) {
            CircularProgressIndicator(
                modifier = Modifier.size(OcDimens.icon),
                strokeWidth = 2.dp,
                color = colors.onSurfaceVariant,
            )
        } else {
            Icon(
                painter = ocIcon(OcIcon.video),
                contentDescription = null,
                modifier = Modifier.size(OcDimens.icon),
                tint = colors.onSurfaceVariant,
            )
        }
        // The caption steps its font down between labelSmall and labelMedium to fit one line.
        Text(
            caption,
            color = colors.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium,
            maxLines = 1,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            autoSize =
                TextAutoSize.StepBased(
                    minFontSize = MaterialTheme.typography.labelSmall.fontSize,
                    maxFontSize = MaterialTheme.typography.labelMedium.fontSize,
                ),
            modifier = Modifier.padding(horizontal = OcDimens.tabInset),
        )
    }
}

/**
 * Video notices for a track: the play prompt, a failed playback with a way out, the find's
 * not-found and retry lines, and a refused open.
 */
@Composable
fun VideoNotice(
    track: TrackRow,
    find: VideoFind? = null,
) {
    val session = LocalVideoSession.current
    val browser = LocalSiteOpener.current
    val state = videoState()
    val openFailed = LocalVideoOpenFailed.current
    // Another track clears a refused open and dismisses a failed playback.
    LaunchedEffect(track.videoId + "|" + track.artist + "|" + track.title) {
        openFailed.value = false
        // Reads the session's state directly, not the observed value, so it acts on the state at
        // the moment the track changes.
        if (session?.state is VideoState.Failed) session.dismiss()
    }
    val colors = MaterialTheme.colorScheme
    // Null when no search URL can be built; the not-found lines then show without a link.
    val search = youtubeSearchUrl(track.artist, track.title)
    val searchLabel = ocString(OcStr.video_search_youtube)
    val watchOn = ocString(OcStr.video_watch_on_youtube)
    val none = ocString(OcStr.video_none)
    Column(verticalArrangement = Arrangement.spacedBy(OcDimens.smallGap), horizontalAlignment = Alignment.Start) {
        if (state is VideoState.Open && state.phase == VideoPhase.PLAY_PROMPT) {
            VideoNoticeLine(colors, ocString(OcStr.video_play_prompt))
        }
        if (state is VideoState.Failed) {
            val id = state.id
            val webLabel = watchOn
            when (state.kind) {
                FailKind.EMBED_BLOCKED -> {
                    VideoNoticeLine(colors, ocString(OcStr.video_embed_blocked), webLabel) {
                        session?.watchOnYoutube(id)
                    }
                }

                FailKind.FAILED -> {
                    VideoNoticeLine(colors, ocString(OcStr.video_play_failed), webLabel) {
                        session?.watchOnYoutube(id)
                    }
                }

                FailKind.GONE -> {
                    VideoNoticeLine(colors, none, searchLabel.takeIf { search != null }) { search?.let { browser.openUrl(it, true) } }
                }
            }
        }
        // Find notices are independent of the playback ones above, so both can show at once.
        if (find?.phase == FindPhase.NOT_FOUND) {
            VideoNoticeLine(colors, none, searchLabel.takeIf { search != null }) { search?.let { browser.openUrl(it, true) } }
        } else if (find?.phase == FindPhase.RETRY) {
            VideoNoticeLine(colors, ocString(OcStr.video_retry))
        }
        if (openFailed.value) VideoNoticeLine(colors, ocString(OcStr.video_open_failed))
    }
}

/** One notice line: body text, with an optional primary action link beside it. */
@Composable
private fun VideoNoticeLine(
    colors: ColorScheme,
    text: String,
    action: String? = null,
    onAction: () -> Unit = {},
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(OcDimens.gap),
        modifier = Modifier.padding(bottom = OcDimens.smallGap),
    ) {
        Text(
            text,
            color = colors.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.weight(1f, fill = false).ocTestId("now.video.failed"),
        )
        if (action != null) {
            Text(
                action,
                color = colors.primary,
                style = MaterialTheme.typography.labelLarge,
                modifier = Modifier.ocClickable(
                    action,
                    Role.Button,
                    onAction,
                ).ocTestId("now.video.youtube"),
            )
        }
    }
}

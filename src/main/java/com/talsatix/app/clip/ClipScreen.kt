package com.talsatix.app.clip

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow

import com.talsatix.app.detail.DetailRead
import com.talsatix.app.detail.DetailState
import com.talsatix.app.search.SearchButton
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocClickable
import com.talsatix.app.theme.ocTestId
import com.talsatix.app.ui.DetailNotice
import com.talsatix.app.ui.DetailSkeleton
import com.talsatix.app.ui.OcArtworkTile
import com.talsatix.app.ui.PublishTitle
import com.talsatix.app.ui.SectionLabel
import com.talsatix.shared.clip.ClipPage
import com.talsatix.shared.clip.ClipPlayback
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.sync.Reachability
import com.talsatix.ui.log.UiLog
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

private const val OPEN_QUOTE = "“"
private const val CLOSE_QUOTE = "”"

/**
 * The clip / quote screen: a pure function of the shared [read]'s state.
 * Opens [read] for [code] while shown, closes it on dispose, and forwards
 * [reachability] changes to it.
 *
 * Shape: an eyebrow + the quote as the headline, the play button when the
 * clip has playback, a "From" header + the media row (+ the parent row when
 * a parent title is present), and a "Listen to the full" button when a
 * target resolves.
 */
@Composable
fun ClipScreen(
    read: DetailRead<ClipPage>,
    code: String,
    reachability: Reachability,
    push: (Screen) -> Unit,
    modifier: Modifier = Modifier,
    onPlay: () -> Unit = {},
) {
    // Keyed on both read and code, so a new code first runs the old onDispose (close) and then
    // opens the new one. The read is never left holding two codes at once.
    DisposableEffect(read, code) {
        read.open(code)
        onDispose { read.close() }
    }
    // This runs on first composition too, so read gets the starting reachability, not just later
    // changes.
    LaunchedEffect(reachability) { read.onReachability(reachability) }

    val ui = read.ui
    val clip = ui.value
    // Tab title: the clip's title once loaded.
    PublishTitle(clip?.title)
    // Without a value there is nothing to lay out, so only a state notice or skeleton is drawn.
    // The early return keeps the list from being composed.
    if (clip == null) {
        // OK without a value shows the same skeleton as LOADING.
        when (ui.state) {
            DetailState.OK, DetailState.LOADING -> DetailSkeleton(modifier)
            DetailState.NOT_FOUND -> DetailNotice(null, ocString(OcStr.clip_not_found), null, modifier)
            DetailState.OFFLINE -> DetailNotice(null, ocString(OcStr.clip_offline), read::retry, modifier)
            DetailState.UNAVAILABLE -> DetailNotice(null, ocString(OcStr.clip_unavailable), read::retry, modifier)
        }
        return
    }

    val colors = MaterialTheme.colorScheme
    // Every navigation from this screen goes through here, so each one is logged with its kind
    // before it is pushed.
    val open = { screen: Screen ->
        UiLog.i("OcClip", "open kind=${clipOpenKind(screen)}")
        push(screen)
    }
    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(vertical = OcDimens.screenPadding),
        verticalArrangement = Arrangement.spacedBy(OcDimens.gap),
    ) {
        // Item keys are fixed strings, so each item keeps its identity when optional items (play,
        // parent, listen) appear or disappear.
        item(key = "head", contentType = "head") {
            Column(
                Modifier.fillMaxWidth().padding(horizontal = OcDimens.screenPadding),
                verticalArrangement = Arrangement.spacedBy(OcDimens.smallGap),
            ) {
                Text(
                    ocString(OcStr.clip_eyebrow),
                    style = MaterialTheme.typography.labelMedium,
                    color = colors.primary,
                )
                // A null or blank quote drops the headline line entirely, rather than drawing
                // empty quote marks.
                clip.quote?.takeIf { it.isNotBlank() }?.let { quote ->
                    Text("$OPEN_QUOTE$quote$CLOSE_QUOTE", style = MaterialTheme.typography.headlineSmall, color = colors.onBackground)
                }
                Text(clip.title, style = MaterialTheme.typography.titleMedium, color = colors.onBackground)
                clip.speaker?.takeIf { it.isNotBlank() }?.let {
                    Text(it, style = MaterialTheme.typography.bodyMedium, color = colors.onSurfaceVariant)
                }
                // The length is passed first and the start second, matching the order of
                // clip_meta's arguments.
                Text(
                    ocString(OcStr.clip_meta, clipClock(clip.lengthMs), clipClock(clip.startMs)),
                    style = MaterialTheme.typography.bodyMedium,
                    color = colors.onSurfaceVariant,
                )
            }
        }

        // The play button, shown unless the clip has no playback.
        if (clip.playback != ClipPlayback.NONE) {
            item(key = "play", contentType = "button") {
                SearchButton(
                    text = ocString(OcStr.clip_story_play),
                    onClick = onPlay,
                    primary = true,
                    modifier = Modifier.ocTestId("clip.play"),
                )
            }
        }

        item(key = "from", contentType = "heading") {
            SectionLabel(ocString(OcStr.clip_from))
        }
        // The media and parent rows share a contentType, so the list can reuse one's composition
        // for the other.
        item(key = "media", contentType = "source") {
            SourceRow(clip.mediaTitle, clip.parentArtwork, clip.mediaTarget, open)
        }
        clip.parentTitle?.takeIf { it.isNotBlank() }?.let { parentTitle ->
            item(key = "parent", contentType = "source") {
                // The parent row never shows artwork, because null is passed for it.
                SourceRow(parentTitle, null, clip.parentTarget, open)
            }
        }

        // The "listen to the full" button, shown only when a target resolves.
        listenFullTarget(clip)?.let { target ->
            item(key = "listen", contentType = "button") {
                SearchButton(
                    text = ocString(
                        if (clip.chapter) OcStr.clip_listen_full_chapter else OcStr.clip_listen_full,
                    ),
                    primary = true,
                    onClick = { open(target) },
                )
            }
        }
    }
}

/**
 * One source row. Clickable (as a button) only when it carries a target;
 * the artwork tile is shown only when artwork is present.
 */
@Composable
private fun SourceRow(
    title: String,
    artwork: String?,
    target: Screen?,
    open: (Screen) -> Unit,
) {
    // The click modifier sits before heightIn and padding, so the touch target covers the padded,
    // minimum-height area, not just the text. Without a target the row is not clickable and has no
    // button role.
    val rowModifier = Modifier.fillMaxWidth().let { base ->
        if (target == null) base else base.ocClickable(title, Role.Button) { open(target) }
    }.heightIn(min = OcDimens.rowMinHeight)
        .padding(horizontal = OcDimens.screenPadding, vertical = OcDimens.rowPadding)
    Row(
        rowModifier,
        horizontalArrangement = Arrangement.spacedBy(OcDimens.gap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With no artwork, the title starts at the row's padded edge.
        if (artwork != null) {
            OcArtworkTile(url = artwork, title = title)
        }
        Text(
            title,
            style = MaterialTheme.typography.titleMedium,
            color = MaterialTheme.colorScheme.onBackground,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
    }
}

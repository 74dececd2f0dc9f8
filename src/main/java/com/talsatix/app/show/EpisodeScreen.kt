/*
 * Renders the detail page of one podcast episode and wires its controls to playback, the queue,
 * saved items, bookmarks, sharing and navigation. EpisodeScreen opens the controller for the two
 * slugs and shows a skeleton or notice until a record arrives. It then derives the listening
 * state, the link start time and the action lambdas, and hands them to episodeTopSections, which
 * draws one lazy-list item per EpisodeSection in the order EpisodeScreen built. The private
 * composables below draw those sections from the values passed in. Two pieces of screen state live
 * in EpisodeScreen: shareAt opens the share-choice sheet and the bookmark being edited opens the
 * note sheet, and both are cleared when their sheet closes or acts.
 */
package com.talsatix.app.show
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.talsatix.app.library.NoteSheet
import com.talsatix.app.library.SavedController
import com.talsatix.app.library.ShareChoiceSheet
import com.talsatix.app.player.JumpBack
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.transcript.TranscriptController
import com.talsatix.app.transcript.TranscriptFrom
import com.talsatix.app.transcript.showTranscriptSection
import com.talsatix.app.ui.DetailNotice
import com.talsatix.app.ui.DetailSkeleton
import com.talsatix.app.ui.LocalDetailSlots
import com.talsatix.app.ui.PublishTitle
import com.talsatix.shared.library.Bookmark
import com.talsatix.shared.library.timeLabel
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.player.EnqueueResult
import com.talsatix.shared.player.QueueWhere
import com.talsatix.shared.sync.Reachability
import com.talsatix.ui.platform.LocalSiteOpener
import com.talsatix.ui.playback.LocalPlayback
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString
import java.util.concurrent.Executor
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.Alignment
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.talsatix.app.theme.ocClickable
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.PlaybackPort
import com.talsatix.ui.icons.OcIcon
import com.talsatix.ui.icons.ocIcon
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import com.talsatix.app.ui.Artwork
import com.talsatix.shared.show.EpisodeRecord
import com.talsatix.ui.locale.LocalOcLocale
import androidx.compose.foundation.layout.height
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.talsatix.app.ui.PrimaryPlayButton
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.heightIn
import androidx.compose.ui.platform.LocalDensity
import com.talsatix.app.ui.DownloadSlots
import com.talsatix.app.home.SectionHeading
import com.talsatix.app.ui.ShelfRow
import com.talsatix.shared.catalog.CatalogPodcast
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.talsatix.app.library.BookmarkLine
import com.talsatix.app.transcript.TranscriptSection
import com.talsatix.app.ui.DetailSlots
import com.talsatix.app.ui.MoreOnSite
import com.talsatix.shared.catalog.Notes
import com.talsatix.shared.catalog.episodePath
import androidx.compose.foundation.background
import androidx.compose.ui.text.style.TextAlign
import com.talsatix.app.theme.ocToggleable
import com.talsatix.app.library.playBookmark
import androidx.compose.material3.ColorScheme
import androidx.compose.ui.unit.Dp
import androidx.compose.foundation.layout.width

/**
 * The episode page: loads the episode for the given slugs through [EpisodeController] and renders its sections,
 * or a skeleton / notice while there is no record.
 */
@Composable
fun EpisodeScreen(
    controller: EpisodeController,
    podcastSlug: String,
    episodeSlug: String,
    reachability: Reachability,
    push: (Screen) -> Unit,
    saved: SavedController?,
    jumpBack: JumpBack,
    transcripts: TranscriptController,
    progress: EpisodeProgress,
    io: Executor,
    main: Executor,
    schedule: (delayMs: Long, body: () -> Unit) -> Unit,
    modifier: Modifier = Modifier,
    /** Start time (ms) of a pasted link for this episode, or null when there is none. */
    linkStartFor: (podcastSlug: String, episodeSlug: String) -> Long? = { _, _ -> null },
    linkUsed: () -> Unit = {},
    /** When true the screen is shown as a pane inside another frame and does not publish its title. */
    embedded: Boolean = false,
) {
    // Playback may be null; the actions below check it before use, so the page still renders and
    // those taps do nothing.
    val playback = LocalPlayback.current
    val slots = LocalDetailSlots.current
    val site = LocalSiteOpener.current

    // Keyed on the controller and both slugs, so when any of them changes the old episode is
    // closed before the new one is opened, and each open is paired with a close.
    DisposableEffect(controller, podcastSlug, episodeSlug) {
        controller.open(podcastSlug, episodeSlug)
        onDispose { controller.close() }
    }
    // Re-runs on every reachability change so the controller always receives the latest value.
    LaunchedEffect(reachability) { controller.onReachability(reachability) }

    val ui = controller.ui
    val record = ui.record
    // While the record is missing the title is published as null; embedded panes leave the host
    // frame's title alone.
    if (!embedded) PublishTitle(record?.episode?.title)
    val listState = rememberLazyListState()

    // Without a record only a placeholder is drawn: LOADING and OK draw the skeleton, NOT_FOUND
    // draws a notice with no retry action, and any other state draws the offline or unavailable
    // notice with controller::retry as its action.
    if (record == null) {
        when (ui.state) {
            ShowState.LOADING, ShowState.OK -> DetailSkeleton(modifier)
            ShowState.NOT_FOUND -> DetailNotice(null, OcStr.episode_not_found.ocString(), null, modifier)
            else -> DetailNotice(
                null,
                (if (ui.state == ShowState.OFFLINE) OcStr.episode_offline else OcStr.episode_unavailable).ocString(),
                controller::retry,
                modifier,
            )
        }
        // The early return means the remembered state below (share target, edit target, queue
        // flag) is created only once a record exists.
        return
    }

    // item is the playable form of the episode; when it is null there is no play block, no action
    // row, nothing counts as saved, and sharing never offers a position.
    val item = ui.playable
    // Loads saved items and bookmarks once per saved controller; with no saved controller
    // isSavedHere is false and the bookmark list is empty.
    LaunchedEffect(saved) { saved?.load() }
    val savedUi = saved?.ui
    val saveableId = item?.id
    val isSavedHere = saveableId != null && savedUi?.isSaved(saveableId) == true
    val bookmarksHere = if (saveableId != null && savedUi != null) savedUi.bookmarksOf(saveableId) else emptyList()
    // A non-null shareAt holds the position in whole-second milliseconds offered by the
    // share-choice sheet, and its presence opens that sheet.
    var shareAt by remember { mutableStateOf<Long?>(null) }
    val editingState = remember { mutableStateOf<Bookmark?>(null) }  // note-sheet target.
    var editing by editingState

    // The stored listening place for this episode is read through progress, with the io and main
    // executors passed for the lookup and the current playing id as an input. listening is the
    // page state derived from that place.
    val place = rememberEpisodePlace(progress, io, main, record.episode.id, playback?.playingId)
    val listening = episodePageState(place)
    // A link start only applies while this episode is not the one already playing; converted to seconds.
    val linkStart = linkStartFor(podcastSlug, episodeSlug)
        ?.takeIf { item != null && playback?.playingId != item.id }
        ?.let { it / MS }

    // linkStart is in seconds: a link start of 95_500 ms becomes 95, and playAtTime multiplies it
    // back to 95_000 ms. With a link start, play first reports the link as used and then logs and
    // seeks. Otherwise the controller supplies the items and start index that playback.play
    // receives. Because linkStart is a key, the lambda is rebuilt once linkStartFor stops
    // returning a start.
    val play: () -> Unit = remember(controller, playback, linkStart, item, schedule) {
        if (linkStart != null && item != null && playback != null) ({
            linkUsed()
            playAtTime(controller, playback, item, linkStart, schedule)
        }) else ({
            controller.play { items, index -> playback?.play(items, index) }
        })
    }

    // added is set when an Up Next request succeeds, so the label turns to In Up Next without
    // waiting for the queue to list the item; keying on the item id resets it for another episode.
    var added by remember(item?.id) { mutableStateOf(false) }
    // Either the local flag or a queue entry whose mediaId equals the item id marks the episode as
    // queued.
    val inQueue = added || (item != null && playback?.queue?.any { it.mediaId == item.id } == true)
    val upNext = remember(controller, playback, slots) {
        {
            // queueItem may return null, and then nothing is enqueued; any result other than OK is
            // reported through slots.enqueued with the same END position.
            val queued = controller.queueItem()
            if (queued != null && playback != null) {
                playback.enqueue(queued, QueueWhere.END) { result ->
                    if (result == EnqueueResult.OK) added = true
                    else slots.enqueued(result, QueueWhere.END)
                }
            }
        }
    }
    // Each callback is remembered against the values it captures, so the lazy items receive the
    // same lambda instances until one of those values changes.
    val openShow = remember(controller, push) { { controller.openShow(push) } }
    val openSite: (String) -> Unit = remember(site) { { url: String -> site.open(url) } }
    // Links in the notes go to openNoteLink, which receives both the site opener and push.
    val onLink = remember(site, push) { { url: String -> openNoteLink(site, url, push) } }
    // onTime takes a time in seconds, as playAtTime expects, and does nothing without a playable
    // item or a player.
    val onTime = remember(controller, playback, item, schedule) {
        { at: Long ->
            if (item != null && playback != null) {
                playAtTime(controller, playback, item, at, schedule)
            }
        }
    }
    // slots.share may be null; then sharing is unavailable and the TOP section holding the share
    // button is left out of the page.
    val sendShare = slots.share
    // at is a position in milliseconds, or null to share the whole episode; controller.shareUrl
    // builds the address from the record and that position.
    val shareEpisode = remember(sendShare, record, controller, saved) {
        { at: Long? ->
            sendShare?.invoke(record.episode.title, controller.shareUrl(record, at))
        }
    }
    // Mid-episode, offer a choice between sharing the whole episode and sharing from the current position.
    val share: () -> Unit = remember(playback, item, listening, place, shareEpisode) {
        {
            // A choice is offered only when this item is the one loaded in the player and the page
            // state is IN_PROGRESS. sharePosition then reads the live player position, and a null
            // result (under one second) falls back to sharing the whole episode.
            if (playback != null && item != null && playback.playingId == item.id &&
                listening == EpisodePageState.IN_PROGRESS
            ) {
                val at = sharePosition(playback, item, listening, place)
                if (at != null) shareAt = at else shareEpisode(null)
            } else shareEpisode(null)
        }
    }

    val playBookmark = remember(item, playback, saved, jumpBack, schedule) {
        { bm: Bookmark ->
            if (item != null && playback != null && saved != null) {
                // A loaded show jumps back to the bookmark; another one starts there.
                playBookmark(saved, jumpBack, playback, item, bm, schedule)
                // MS doubles as a one-second delay here: saved data is loaded again a second after
                // the bookmark is played, so the saved flag and bookmark list are read afresh.
                schedule(MS) { saved?.load() }
            }
        }
    }

    val notes = ui.notes
    // Notes are logged once per distinct notes value; null notes log nothing.
    LaunchedEffect(notes) { notes?.let(controller::logNotes) }
    val showTranscript = showTranscriptSection(record)
    // When the record has no transcript section, that absence is logged once per episode id and
    // transcript decision.
    LaunchedEffect(record.episode.id, showTranscript) {
        if (!showTranscript) transcripts.logNone(TranscriptFrom.EPISODE)
    }
    // slots.transcriptNote can supply a composable to show instead of the transcript; a non-null
    // one adds the GENERATING section.
    val transcriptPlaceholder = if (showTranscript) null else slots.transcriptNote(record.episode.id)

    // The keys are the record, item and notes plus three booleans rather than the bookmark list
    // itself. Adding a second bookmark keeps the remembered list, while adding the first one
    // rebuilds it; the bookmark rows read bookmarksHere directly.
    val sections = remember(
        record, item, notes, bookmarksHere.isNotEmpty(), sendShare != null, transcriptPlaceholder != null,
    ) {
        // Insertion order is the on-screen order. Example: with no share slot, no item, no
        // bookmarks, notes holding one link, no transcript or placeholder and no recommendations,
        // the list is HERO, META, NOTES, SITE. LINKS needs at least two links.
        buildList {
            if (sendShare != null) add(EpisodeSection.TOP)
            add(EpisodeSection.HERO)
            add(EpisodeSection.META)
            if (item != null) {
                add(EpisodeSection.PLAY)
                add(EpisodeSection.ACTIONS)
            }
            if (bookmarksHere.isNotEmpty()) add(EpisodeSection.BOOKMARKS)
            if (notes != null) add(EpisodeSection.NOTES)
            if (showTranscript) add(EpisodeSection.TRANSCRIPT)
            if (transcriptPlaceholder != null) add(EpisodeSection.GENERATING)
            if (notes != null && notes.links.size >= 2) add(EpisodeSection.LINKS)
            if (record.recommendations.isNotEmpty()) add(EpisodeSection.RECOMMENDATIONS)
            add(EpisodeSection.SITE)
        }
    }

    LazyColumn(
        modifier = modifier.fillMaxSize(),
        state = listState,
        contentPadding = PaddingValues(bottom = OcDimens.screenPadding),
        verticalArrangement = Arrangement.spacedBy(OcDimens.gap),
    ) {
        // As a separate extension function it receives every value it draws. editingState goes in
        // as the MutableState itself so bookmark rows can write the edit target.
        episodeTopSections(
            sections, share, record, openShow, listening, place, linkStart, play, embedded, item, playback,
            inQueue, upNext, isSavedHere, saved, slots, notes, transcriptPlaceholder, onLink, controller, push,
            openSite, onTime, bookmarksHere, playBookmark, editingState,
        )
    }

    // The sheet exists only while shareAt holds a position. Both choices close the sheet before
    // sharing, and dismissing only clears the position.
    shareAt?.let { at ->
        val close = remember { { shareAt = null } }
        ShareChoiceSheet(
            atLabel = OcStr.saved_share_at.ocString(timeLabel(at)),
            onEpisode = remember(shareEpisode) { { close(); shareEpisode(null) } },
            onAt = remember(shareEpisode, at) { { close(); shareEpisode(at) } },
            onDismiss = close,
        )
    }
    // Setting the edit target opens the note sheet. Saving clears it first and then stores the
    // text on the bookmark by id, and dismissing drops the edit without saving.
    editing?.let { bookmark ->
        NoteSheet(
            positionMs = bookmark.positionMs,
            initial = bookmark.note,
            onSave = remember(saved, bookmark) { { text: String -> editing = null; saved?.setNote(bookmark.id, text) } },
            onDismiss = remember { { editing = null } },
        )
    }
}


/**
 * Milliseconds per second, used to turn a link start into seconds and as the one-second delay
 * after a bookmark plays.
 */
private const val MS = 1_000L

private const val MIDDLE_DOT = " · "
private const val PROGRESS_HEIGHT_DP = 4
private const val SAVE_ICON_DP = 18
private const val LARGE_FONT_STACK = 1.5f

/**
 * The position to share the show **at**: the current player position when this item is
 * playing, otherwise the saved place of an in-progress episode. Truncated to whole seconds.
 */
private fun sharePosition(
    playback: PlaybackPort?,
    item: PlayableItem?,
    state: EpisodePageState,
    place: EpisodePlace?,
): Long? {
    item ?: return null
    // The live player position wins when this item is loaded. Otherwise an IN_PROGRESS page uses
    // the stored place, and any other state yields null.
    val posMs = when {
        playback?.playingId == item.id -> playback.positionMs()
        state == EpisodePageState.IN_PROGRESS -> place?.positionMs
        else -> null
    }
    // Example: a position of 125_750 ms yields 125_000, while 800 ms yields null because it is
    // under one second.
    if (posMs == null || posMs < 1_000L) return null // nothing meaningful to time from
    return (posMs / 1_000L) * 1_000L // whole-second, fraction-free
}

/** Trailing icon-button row holding the share action. */
@Composable
private fun ShareRow(label: String, onShare: () -> Unit) {
    // A right-aligned row; the clickable Box carries the accessible label, so the icon itself has
    // no content description.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = OcDimens.screenPadding, vertical = 0.dp),
        horizontalArrangement = Arrangement.End,
    ) {
        Box(
            modifier = Modifier.ocClickable(label, Role.Button, onShare),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                painter = ocIcon(OcIcon.share),
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onBackground,
            )
        }
    }
}

/** Logs the timestamp tap, then seeks to it or starts playback there. */
private fun playAtTime(
    controller: EpisodeController,
    playback: PlaybackPort,
    item: PlayableItem,
    seconds: Long,
    schedule: (Long, () -> Unit) -> Unit,
) {
    // The tap is logged, together with whether this item was already loaded in the player, before
    // playback changes. seekOrPlay then gets the position back in milliseconds, so 95 s becomes
    // 95_000 ms.
    controller.logTimeTap(seconds, playing = playback.playingId == item.id)
    seekOrPlay(playback, item, seconds * 1_000L, schedule)
}

// Lays out the episode artwork beside the episode and podcast titles.
@Composable
private fun EpisodeHero(record: EpisodeRecord, openShow: () -> Unit) {
    val colors = MaterialTheme.colorScheme
    val e = record.episode

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = OcDimens.screenPadding),
        horizontalArrangement = Arrangement.spacedBy(OcDimens.gap),
        verticalAlignment = Alignment.Top,
    ) {
        // The episode image is used when present; a null one falls back to the podcast cover.
        Artwork(
            url = e.image ?: record.podcast.image,
            null,
            modifier = Modifier
                .size(OcDimens.heroArtwork)
                .clip(RoundedCornerShape(OcDimens.cardCorner)),
        )
        // weight(1f) gives the text column the width left beside the fixed-size artwork; the
        // episode title is clamped to three lines and the show name to two.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(OcDimens.smallGap / 2),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                e.title,
                style = MaterialTheme.typography.titleLarge,
                color = colors.onBackground,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
            // The podcast name is the link back to the show page and is labelled with that name
            // for accessibility.
            Text(
                record.podcast.title,
                style = MaterialTheme.typography.titleSmall,
                color = colors.primary,
                modifier = Modifier.ocClickable(record.podcast.title, role = Role.Button, onClick = openShow),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * Metadata line under an episode: the episode's meta line with its publish date, plus the
 * played or minutes-left status, drawn as text when it is not empty.
 */
@Composable
private fun EpisodeMeta(
    record: EpisodeRecord,
    state: EpisodePageState,
    progress: EpisodePlace?,
) {
    val episode = record.episode
    val locale = LocalOcLocale.current
    // base may be null and is then dropped by listOfNotNull; the publish date is formatted with
    // the current app locale before being passed to episodeMetaLine.
    val base = episodeMetaLine(episode, locale.mediumDate(record.episode.publishedAt))
    // Duration comes from the stored place when it is positive, otherwise from the record's
    // seconds times 1000 (1800 s gives 1_800_000 ms). If both are zero or missing it stays null.
    val durationMs = progress?.durationMs?.takeIf { it > 0 }
        ?: record.episode.durationSeconds?.takeIf { it > 0 }?.let { it * 1000L }
    val tail = when (state) {
        EpisodePageState.PLAYED -> ocString(OcStr.episode_page_played)
        // Ceiling division: 3_600_000 ms total at 3_540_001 ms leaves 59_999 ms, and (59_999 +
        // 59_999) / 60_000 = 1 minute. A position at or past the end clamps to 0 and gives no
        // tail, as does a missing duration or place.
        EpisodePageState.IN_PROGRESS -> {
            // Remaining time in whole minutes, rounded up.
            val minsLeft = if (durationMs != null && progress != null) {
                ((durationMs - progress.positionMs).coerceAtLeast(0L) + 60000L - 1L) / 60000L
            } else {
                null
            }
            minsLeft?.takeIf { it > 0 }?.let { ocString(OcStr.episode_page_min_left, it.toString()) }
        }
        EpisodePageState.UNPLAYED -> null
    }
    // With neither part present the line is empty and nothing is drawn.
    val line = listOfNotNull(base, tail).joinToString(" · ")
    if (line.isNotEmpty()) {
        Text(
            text = line,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(horizontal = OcDimens.screenPadding),
        )
    }
}

// The play block: the button that starts, resumes or replays an episode, and the
// progress bar shown while it is in progress.
@Composable
private fun PlayBlock(
    state: EpisodePageState,
    progress: EpisodePlace?,
    linkStart: Long?,
    play: () -> Unit,
    playingNow: Boolean = false,
    pause: () -> Unit = {},
) {
    // A link start takes priority over the played and in-progress labels. clockText receives
    // seconds, so the resume label divides the stored place by 1000, and a missing place shows 0.
    val label =
        when {
            linkStart != null -> ocString(OcStr.episode_page_play_from, clockText(linkStart))
            state == EpisodePageState.PLAYED -> ocString(OcStr.episode_page_play_again)
            state == EpisodePageState.IN_PROGRESS ->
                ocString(OcStr.episode_page_resume, clockText((progress?.positionMs ?: 0L) / 1000))
            else -> ocString(OcStr.episode_page_play)
        }
    Column(
        modifier = Modifier.padding(horizontal = OcDimens.screenPadding),
        verticalArrangement = Arrangement.spacedBy(OcDimens.smallGap),
    ) {
        if (playingNow) {
            // While this episode plays, the button pauses it.
            val nowPlaying = ocString(OcStr.show_page_now_playing)
            // The visible text and the accessible label are the same string, and the tap calls
            // pause instead of play.
            PrimaryPlayButton(
                text = nowPlaying,
                label = nowPlaying,
                onClick = pause,
                playingState = true,
            )
        } else {
            PrimaryPlayButton(text = label, label = label, onClick = play)
        }
        // The bar needs all three: IN_PROGRESS, a place, and a positive place duration. Unlike
        // EpisodeMeta, it does not fall back to the record's duration.
        val duration = progress?.durationMs?.takeIf { it > 0 }
        if (state == EpisodePageState.IN_PROGRESS && progress != null && duration != null) {
            // Example: 900_000 ms of 3_600_000 ms gives 0.25, announced as 25; a position past the
            // end is held at 1.
            val fraction = (progress.positionMs.toFloat() / duration).coerceIn(0f, 1f)
            val spoken = ocString(OcStr.episode_page_progress, (fraction * 100).toInt().toString())
            LinearProgressIndicator(
                progress = { fraction },
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .height(4.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .semantics { contentDescription = spoken },
                color = MaterialTheme.colorScheme.primary,
                trackColor = MaterialTheme.colorScheme.surfaceVariant,
                gapSize = 0.dp,
                // No stop indicator at the end of the track.
                drawStopIndicator = {},
            )
        }
    }
}

/** Up Next / In Up Next, Save (when toggleable) and Download (when present).
 *
 *  Normally the actions sit in one IntrinsicSize.Min row with equal weights, each slot wearing
 *  fillMaxHeight so all buttons share the tallest one's height.
 *
 *  At fontScale > 1.5 the actions are stacked in a column instead, each filling the width,
 *  primary on top and the secondary actions below. */
@Composable
private fun ActionsRow(
    inQueue: Boolean,
    upNext: () -> Unit,
    saved: Boolean,
    toggleSaved: (() -> Unit)?,
    item: PlayableItem,
    downloads: DownloadSlots?,
) {
    // The same string is the visible text and the accessible label, and it switches to In Up Next
    // once the episode is queued.
    val label = ocString(if (inQueue) OcStr.episode_page_in_up_next else OcStr.episode_page_up_next)
    val span = Modifier.padding(horizontal = OcDimens.screenPadding)
    if (LocalDensity.current.fontScale > 1.5f) {
        // Accessibility fallback: full-width stacked buttons, primary first, secondaries below.
        Column(
            modifier = span,
            verticalArrangement = Arrangement.spacedBy(OcDimens.smallGap),
            horizontalAlignment = Alignment.Start,
        ) {
            // In the stacked layout only Save and Download carry the minimum touch height; Up Next
            // relies on its own padding.
            UpNextButton(label, inQueue, upNext, Modifier.fillMaxWidth())
            if (toggleSaved != null) {
                SaveButton(
                    saved,
                    toggleSaved,
                    Modifier.fillMaxWidth().heightIn(min = OcDimens.minTouch),
                )
            }
            // Downloads is optional, and this page passes done as false in both layouts.
            downloads?.Button(
                item,
                done = false,
                modifier = Modifier.fillMaxWidth().heightIn(min = OcDimens.minTouch),
            )
        }
    } else {
        Row(
            modifier = span.height(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.spacedBy(OcDimens.smallGap),
            verticalAlignment = Alignment.Top,
        ) {
            UpNextButton(
                label,
                inQueue,
                upNext,
                Modifier.weight(1f).fillMaxHeight(),
            )
            if (toggleSaved != null) {
                SaveButton(
                    saved,
                    toggleSaved,
                    Modifier.weight(1f).fillMaxHeight()
                        .heightIn(min = OcDimens.minTouch),
                )
            }
            downloads?.Button(
                item,
                done = false,
                modifier = Modifier.weight(1f).fillMaxHeight()
                    .heightIn(min = OcDimens.minTouch),
            )
        }
    }
}

// Heading plus a horizontal shelf of suggested shows; tapping a card calls [open].
@Composable
private fun Recommendations(
    shows: List<CatalogPodcast>,
    open: (CatalogPodcast) -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    Column(verticalArrangement = Arrangement.spacedBy(OcDimens.gap)) {
        SectionHeading(ocString(OcStr.episode_may_like))
        // ShelfRow supplies the card width. Cards are keyed by show slug, so the list must not
        // repeat a slug, because lazy lists reject duplicate keys.
        ShelfRow(OcDimens.shelfCardWidth) { cardWidth ->
            items(items = shows, key = { it.slug }) { show ->
                PodcastCardCell(
                    colors = colors,
                    podcast = show,
                    width = cardWidth,
                    onOpen = { open(show) },
                )
            }
        }
    }
}

// Adds one lazy-list item per page section; each item draws the part picked by its EpisodeSection.
private fun LazyListScope.episodeTopSections(
    sections: List<EpisodeSection>,
    share: () -> Unit,
    record: EpisodeRecord,
    openShow: () -> Unit,
    listening: EpisodePageState,
    place: EpisodePlace?,
    linkStart: Long?,
    play: () -> Unit,
    embedded: Boolean,
    playable: PlayableItem?,
    playback: PlaybackPort?,
    inQueue: Boolean,
    upNext: () -> Unit,
    isSaved: Boolean,
    saved: SavedController?,
    slots: DetailSlots,
    notes: Notes?,
    generating: (@Composable () -> Unit)?,
    onLink: (String) -> Unit,
    controller: EpisodeController,
    push: (Screen) -> Unit,
    openSite: (String) -> Unit,
    onTime: (Long) -> Unit,
    bookmarks: List<Bookmark>,
    playBookmark: (Bookmark) -> Unit,
    editing: MutableState<Bookmark?>,
) {
    // Each section becomes its own lazy item, so sections scrolled off screen are not composed.
    sections.forEach { section ->
        item {
            when (section) {
                EpisodeSection.TOP -> ShareRow(ocString(OcStr.episode_page_share), share)
                EpisodeSection.HERO -> EpisodeHero(record, openShow)
                EpisodeSection.META -> EpisodeMeta(record, listening, place)
                EpisodeSection.PLAY -> {
                    // Only an embedded player that is currently playing this episode shows as playing.
                    val playing = embedded && playable != null && playback?.playingId == playable.id &&
                        playback?.now?.playing == true
                    // The trailing lambda toggles the player; PlayBlock calls it only while
                    // playing is true.
                    PlayBlock(listening, place, linkStart, play, playing) { playback?.toggle() }
                }
                EpisodeSection.ACTIONS -> {
                    if (playable != null) {
                        // Without a saved controller the toggle is null and ActionsRow omits the
                        // Save button. With one, toggling passes the podcast title along with the
                        // item.
                        ActionsRow(
                            inQueue, upNext,
                            isSaved, saved?.let { controller -> { controller.toggleSaved(playable, record.podcast.title) } },
                            playable, slots.downloads,
                        )
                    }
                }
                // Draws the placeholder supplied by slots.transcriptNote, if there is one.
                EpisodeSection.GENERATING -> generating?.invoke()
                EpisodeSection.NOTES -> {
                    if (notes != null) Column(verticalArrangement = Arrangement.spacedBy(OcDimens.gap)) {
                        SectionHeading(ocString(OcStr.episode_page_notes))
                        NotesBody(notes, onLink = onLink, onTime = onTime)
                    }
                }
                // Each row's play, edit and remove actions work on that bookmark. Edit only sets
                // the shared edit target, which opens the note sheet in EpisodeScreen.
                EpisodeSection.BOOKMARKS -> {
                    Column(verticalArrangement = Arrangement.spacedBy(OcDimens.smallGap)) {
                        SectionHeading(ocString(OcStr.saved_bookmarks_title))
                        bookmarks.forEach { bookmark ->
                            BookmarkLine(
                                bookmark,
                                onPlay = { playBookmark(bookmark) },
                                onEdit = { editing.value = bookmark },
                                onRemove = { saved?.removeBookmark(bookmark.id) },
                            )
                        }
                    }
                }
                EpisodeSection.TRANSCRIPT -> {
                    // Nothing is drawn if the record holds no transcript; the section's open
                    // action pushes the full transcript screen for these slugs.
                    record.transcript?.let { transcript ->
                        TranscriptSection(transcript) {
                            push(
                                Screen.Transcript(
                                    podcastSlug = record.podcast.slug,
                                    episodeSlug = record.episode.slug,
                                ),
                            )
                        }
                    }
                }
                EpisodeSection.LINKS -> if (notes != null) NotesLinksCard(notes.links, onLink = onLink)
                EpisodeSection.RECOMMENDATIONS -> Recommendations(
                    record.recommendations,
                ) { podcast -> controller.openRecommendation(podcast, push) }
                // The site link is built from the two slugs and opened through openSite.
                EpisodeSection.SITE -> MoreOnSite(episodePath(record.podcast.slug, record.episode.slug), openSite)
            }
        }
    }
}

/**
 * Toggle chip for saving an episode. ocToggleable reports the saved state, and the label names
 * what a tap will do (remove when saved, save otherwise).
 */
@Composable
private fun SaveButton(saved: Boolean, onToggle: () -> Unit, modifier: Modifier) {
  val colors = MaterialTheme.colorScheme
  val label = ocString(if (saved) OcStr.saved_remove else OcStr.saved_save_episode)
  val tint = if (saved) colors.primary else colors.onSurface
  Row(
    modifier
      .clip(RoundedCornerShape(OcDimens.cardCorner))
      .background(colors.surfaceVariant)
      .ocToggleable(label, saved, onToggle)
      .padding(OcDimens.smallGap),
    horizontalArrangement = Arrangement.spacedBy(OcDimens.smallGap / 2, Alignment.CenterHorizontally),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // The filled star and primary tint mark a saved episode; the icon has no description because
    // the toggle carries the label.
    Icon(ocIcon(if (saved) OcIcon.star_filled else OcIcon.star), null, Modifier.size(18.dp), tint = tint)
    Text(
      ocString(if (saved) OcStr.saved_saved else OcStr.saved_save),
      color = tint,
      style = MaterialTheme.typography.labelLarge,
      textAlign = TextAlign.Center,
    )
  }
}

@Composable
private fun UpNextButton(label: String, inQueue: Boolean, onClick: () -> Unit, modifier: Modifier) {
  val colors = MaterialTheme.colorScheme
  // The tap calls onClick in both states; being queued changes only the text colour.
  Box(
    modifier
      .clip(RoundedCornerShape(OcDimens.cardCorner))
      .background(colors.surfaceVariant)
      .ocClickable(label, Role.Button, onClick)
      .padding(OcDimens.smallGap),
    contentAlignment = Alignment.Center,
  ) {
    Text(
      label,
      color = if (inQueue) colors.primary else colors.onSurface,
      style = MaterialTheme.typography.labelLarge,
      textAlign = TextAlign.Center,
    )
  }
}

/** One suggested show: a fixed-width cover over its name and, when known, its author; a tap opens it. */
@Composable
private fun PodcastCardCell(colors: ColorScheme, podcast: CatalogPodcast, width: Dp, onOpen: () -> Unit) {
    // The whole card is one clickable labelled with the show title, and width sets both the card
    // and its square cover.
    Column(
        modifier = Modifier.width(width).ocClickable(podcast.title, Role.Button, onOpen),
        verticalArrangement = Arrangement.spacedBy(OcDimens.smallGap / 2),
    ) {
        // The whole card is labelled with the show title, so the cover has no description.
        Artwork(podcast.image, null, modifier = Modifier.size(width).clip(RoundedCornerShape(OcDimens.cardCorner)))
        Text(
            text = podcast.title,
            style = MaterialTheme.typography.titleSmall,
            color = colors.onBackground,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        // The author line appears only when the catalog entry has an author.
        podcast.author?.let { author ->
            Text(
                text = author,
                style = MaterialTheme.typography.bodySmall,
                color = colors.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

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
    val playback = LocalPlayback.current
    val slots = LocalDetailSlots.current
    val site = LocalSiteOpener.current

    // Opens the episode on entry and closes it on dispose. A change of controller or either slug
    // closes the old episode before the new one is opened.
    DisposableEffect(controller, podcastSlug, episodeSlug) {
        controller.open(podcastSlug, episodeSlug)
        onDispose { controller.close() }
    }
    LaunchedEffect(reachability) { controller.onReachability(reachability) }

    val ui = controller.ui
    val record = ui.record
    if (!embedded) PublishTitle(record?.episode?.title)
    val listState = rememberLazyListState()

    // Everything below needs a record. Until one arrives, only a skeleton or a notice is composed
    // and the function returns early.
    if (record == null) {
        when (ui.state) {
            // OK without a record still shows the skeleton, the same as LOADING.
            ShowState.LOADING, ShowState.OK -> DetailSkeleton(modifier)
            ShowState.NOT_FOUND -> DetailNotice(null, OcStr.episode_not_found.ocString(), null, modifier)
            else -> DetailNotice(
                null,
                (if (ui.state == ShowState.OFFLINE) OcStr.episode_offline else OcStr.episode_unavailable).ocString(),
                controller::retry,
                modifier,
            )
        }
        return
    }

    val item = ui.playable
    LaunchedEffect(saved) { saved?.load() }
    val savedUi = saved?.ui
    val saveableId = item?.id
    val isSavedHere = saveableId != null && savedUi?.isSaved(saveableId) == true
    val bookmarksHere = if (saveableId != null && savedUi != null) savedUi.bookmarksOf(saveableId) else emptyList()
    var shareAt by remember { mutableStateOf<Long?>(null) }
    var editing by remember { mutableStateOf<Bookmark?>(null) }  // note-sheet target.

    val place = rememberEpisodePlace(progress, io, main, record.episode.id, playback?.playingId)
    val listening = episodePageState(place)
    // A link start only applies while this episode is not the one already playing; converted to seconds.
    val linkStart = linkStartFor(podcastSlug, episodeSlug)
        ?.takeIf { item != null && playback?.playingId != item.id }
        ?.let { it / MS }

    // When a link start applies, linkUsed runs first so the pending link is consumed, then
    // playback seeks to it. Otherwise the controller's list is handed to playAll.
    val play: () -> Unit = remember(controller, playback, linkStart, item, schedule) {
        if (linkStart != null && item != null && playback != null) ({
            linkUsed()
            playAtTime(controller, playback, item, linkStart, schedule)
        }) else ({
            controller.play { items, index -> playback?.play(items, index) }
        })
    }

    // Keyed on the item id, so a new episode starts unmarked. This lets inQueue turn true as soon
    // as enqueue reports Added, without waiting for the playback queue to include the item.
    var added by remember(item?.id) { mutableStateOf(false) }
    val inQueue = added || (item != null && playback?.queue?.any { it.mediaId == item.id } == true)
    val upNext = remember(controller, playback, slots) {
        {
            val queued = controller.queueItem()
            if (queued != null && playback != null) {
                // Only Added marks the item; every other result is shown as a toast.
                playback.enqueue(queued, QueueWhere.END) { result ->
                    if (result == EnqueueResult.OK) added = true
                    else slots.toast(result)
                }
            }
        }
    }
    val openShow = remember(controller, push) { { controller.openShow(push) } }
    val openSite = remember(site) { { url: String -> site.open(url) } }
    val onLink = remember(site, push) { { url: String -> site.openLink(url, push) } }
    val onTime = remember(controller, playback, item, schedule) {
        { at: Long ->
            if (item != null && playback != null) {
                playAtTime(controller, playback, item, at, schedule)
            }
        }
    }
    val sendShare = slots.share
    val shareEpisode = remember(sendShare, record, controller, saved) {
        { at: Long? ->
            sendShare?.invoke(record.episode.title, controller.shareUrl(record, at, saved?.ui))
        }
    }
    // Mid-episode, offer a choice between sharing the whole episode and sharing from the current position.
    val share = remember(playback, item, listening, place, shareEpisode) {
        {
            // The choice sheet opens only when this episode is the one playing and is in progress.
            // Setting shareAt to the current position shows the sheet; otherwise the whole episode
            // is shared at once.
            if (playback != null && item != null && playback.playingId == item.id &&
                listening == EpisodePageState.IN_PROGRESS
            ) {
                shareAt = place.positionMs
            } else shareEpisode(null)
        }
    }

    val playBookmark = remember(item, playback, saved, jumpBack, schedule) {
        { bm: Bookmark ->
            if (item != null && playback != null) {
                // The jump-back state is reset before seeking to the bookmark.
                jumpBack.reset()
                seekOrPlay(playback, item, bm.positionMs, schedule)
                // Here MS is a delay, so saved data reloads 1_000 ms after playback starts.
                schedule(MS) { saved?.load() }
            }
        }
    }

    val notes = ui.notes
    LaunchedEffect(notes) { notes?.let(controller::logNotes) }
    val showTranscript = showTranscriptSection(record)
    // The no-transcript event is logged once per episode id and flag value, not on every
    // recomposition.
    LaunchedEffect(record.episode.id, showTranscript) {
        if (!showTranscript) transcripts.logNone(TranscriptFrom.EPISODE)
    }
    val transcriptPlaceholder = if (showTranscript) null else slots.transcriptNote(record.episode.id)

    // Bookmarks, share and placeholder are keyed by presence only. The list is rebuilt when one
    // appears or disappears, not when bookmark contents change.
    val sections = remember(
        record, item, notes, bookmarksHere.isNotEmpty(), sendShare != null, transcriptPlaceholder != null,
    ) {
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
            // The links section needs at least two links; a single link gets no section.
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
        // Each section is added at most once, so the enum value is a unique, stable key.
        items(sections, key = { it }) { section ->
            when (section) {
                EpisodeSection.TOP -> EpisodeTopRow(onShare = share)
                EpisodeSection.HERO -> EpisodeHero(record, onOpenShow = openShow, listening = listening, place = place)
                EpisodeSection.META -> MetaRow(record, onOpenShow = openShow)
                // Sections only holds PLAY and ACTIONS when item is non-null; the check here also
                // makes item non-null for the call.
                EpisodeSection.PLAY -> if (item != null) {
                    PlaySection(listening, place, linkStart, onPlay = play, embedded = embedded)
                }
                EpisodeSection.ACTIONS -> if (item != null) {
                    ActionsRow(
                        item, playback, inQueue, onUpNext = upNext, isSaved = isSavedHere, saved = saved,
                        slots = slots,
                    )
                }
                EpisodeSection.BOOKMARKS ->
                    BookmarksSection(bookmarksHere, onPlay = playBookmark, onEdit = { editing = it })
                EpisodeSection.NOTES -> if (notes != null) NotesSection(notes, onLink = onLink, onTime = onTime)
                EpisodeSection.TRANSCRIPT -> TranscriptSection(controller, record, onTime = onTime)
                EpisodeSection.GENERATING -> transcriptPlaceholder?.invoke()
                EpisodeSection.LINKS -> if (notes != null) LinksSection(notes.links, onLink = onLink)
                EpisodeSection.RECOMMENDATIONS -> slots.Recommendations(record.recommendations, push)
                EpisodeSection.SITE -> SiteRow(record, onOpen = openSite)
            }
        }
    }

    // Both choices close the sheet before sharing, so it never stays open behind the share action.
    shareAt?.let { at ->
        val close = remember { { shareAt = null } }
        ShareChoiceSheet(
            freshlyClippedTitle = OcStr.saved_share_at.ocString(timeLabel(at)),
            onFullEpisode = remember(shareEpisode) { { close(); shareEpisode(null) } },
            onFreshlyClipped = remember(shareEpisode, at) { { close(); shareEpisode(at) } },
            onDismiss = close,
        )
    }
    editing?.let { bookmark ->
        NoteSheet(
            positionMs = bookmark.positionMs,
            initialNote = bookmark.note,
            onDone = remember(saved, bookmark) { { text: String -> editing = null; saved?.editNote(bookmark.id, text) } },
            onDismiss = remember { { editing = null } },
        )
    }
}


/**
 * Milliseconds per second. It converts link starts (90_000 ms becomes 90) and is also used as a
 * one-second delay.
 */
private const val MS = 1_000L

private const val MIDDLE_DOT = " · "
private const val PROGRESS_HEIGHT_DP = 4
private const val SAVE_ICON_DP = 18
private const val LARGE_FONT_STACK = 1.5f

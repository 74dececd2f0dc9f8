// The full Now Playing screen: header, the pages (artwork, chapters, transcript, notes), the
// station opening status, seek bar, transport and the stage actions; dragging it down closes it.
package com.talsatix.app.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import com.talsatix.app.rating.LocalSongRating
import com.talsatix.app.theme.LocalReducedMotion
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocTestId
import com.talsatix.shared.player.GoToTarget
import com.talsatix.shared.player.JumpCause
import com.talsatix.shared.player.NowPage
import com.talsatix.shared.player.NowState
import com.talsatix.shared.player.PlayableKind
import com.talsatix.shared.player.PlaybackPort
import com.talsatix.shared.player.SkipDir
import com.talsatix.shared.player.chapterAt
import com.talsatix.shared.player.isRecording
import com.talsatix.shared.player.skipLabel
import com.talsatix.shared.player.skipLong
import com.talsatix.shared.player.speedText
import com.talsatix.shared.player.usableChapters
import com.talsatix.shared.station.OpenPhase
import com.talsatix.shared.station.Opening
import com.talsatix.shared.station.StationHint
import com.talsatix.shared.station.stationHint
import com.talsatix.ui.icons.OcIcon
import com.talsatix.ui.platform.LocalSiteOpener
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString
import kotlinx.coroutines.Job
import kotlin.math.roundToInt

/**
 * Now Playing for [state], the snapshot of [player]. Sheets open through [onSheet]; while
 * [sheetOpen] the drag-to-close is off. [opening] with [openingPhase] is a station being opened:
 * its status line offers retry ([onRetryOpening]) and the play button stops it
 * ([onCancelOpening]). Closing (button or a drag past the threshold) calls [onBack].
 */
@Composable
fun NowPlayingScreen(
    player: PlaybackPort,
    parts: PlayerParts,
    state: NowState,
    info: NowInfo,
    sheetOpen: Boolean,
    onGoTo: (GoToTarget) -> Unit,
    onOpenStationFromHint: (String, StationHint) -> Unit,
    onBack: (Any?) -> Unit,
    onSheet: (PlayerSheet) -> Unit,
    opening: Opening?,
    openingPhase: OpenPhase,
    openingProvisional: Boolean,
    onRetryOpening: () -> Unit,
    onCancelOpening: () -> Unit,
    share: NowShare,
    onOpenPlayer: () -> Unit,
    layout: NowLayout,
    onOpenTab: () -> Unit,
    closeDistance: Float,
) {
    val item = player.nowItem()
    val live = state.kind.isLive
    val reduced = LocalReducedMotion.current
    // Read once per composition so the drag-to-close and the page lists use the current setting;
    // the transport and header do not depend on it.
    val site = LocalSiteOpener.current

    // Drag-down to close: the list's leftover scroll pulls the screen down, a fling settles it.
    val offsetPx = remember { mutableFloatStateOf(0f) }
    // Holds the running settle animation, if any, so the drag connection can cancel or replace it
    // when a new drag starts.
    val settling = remember { mutableStateOf<Job?>(null) }
    // Seeded from closeDistance so the close threshold has a value before the first layout;
    // onSizeChanged on the root column then replaces it with the measured height.
    val heightPx = remember { mutableIntStateOf(closeDistance.roundToInt()) }
    // Wrapped in updated state so the remembered connection sees the current sheetOpen without
    // being rebuilt; dragging to close is off while any sheet is open.
    val enabled = rememberUpdatedState(!sheetOpen)
    val density = LocalDensity.current.density
    val scope = rememberCoroutineScope()
    val reducedNow = rememberUpdatedState(reduced)
    // Rebuilt only when offsetPx or density change; the other inputs reach it as State objects or
    // lambdas, so their changes take effect without a new connection.
    val connection = remember(offsetPx, density) {
        NowPlayingScreenConnection(enabled, offsetPx, settling, { !reducedNow.value }, density, scope, { onBack(null) }, heightPx)
    }

    // The playhead, polled while playing.
    val position = remember { mutableLongStateOf(player.positionMs()) }
    // Restarts polling whenever the media or the playing flag changes, so a paused item stops
    // updating and a new item starts from its own position.
    LaunchedEffect(state.mediaId, state.playing) { pollPosition(player, state, position) }
    // Reading longValue here subscribes this composable to each polled position, so the seek bar,
    // the chapter marker and the transport recompose with the playhead.
    val positionMs = position.longValue

    // The pages this item has; a page that goes away falls back to the artwork.
    val record = info.episode.ui.value
    val book = info.book.ui.value
    // The chapters are filtered against the item's duration; an empty result hides the chapter
    // buttons in Transport and the Chapters tab for episodes.
    val chapters = usableChapters(info.chapterList(), state.durationMs)
    val slot = remember(record, parts.transcripts) { transcriptSlotFor(record, parts.transcripts) }
    val notes = remember(record) { notesOf(record) }
    val bookRows = remember(book) { book?.let { parts.book.chapterRows(it) }.orEmpty() }
    val pages = buildList {
        add(NowPage.ARTWORK)
        // Chapters appears for an episode with usable chapters, or for an audiobook whose book
        // yields chapter rows, even when the episode chapter list is empty.
        if (chapters.isNotEmpty() || (state.kind == PlayableKind.AUDIOBOOK_CHAPTER && bookRows.isNotEmpty())) add(NowPage.CHAPTERS)
        if (slot != null) add(NowPage.TRANSCRIPT)
        if (notes != null) add(NowPage.NOTES)
    }
    // Keyed on mediaId, so every new item opens on the artwork page whatever tab was picked
    // before.
    val selected = remember(state.mediaId) { mutableStateOf(NowPage.ARTWORK) }
    val shown = keepPage(selected.value, pages)

    // Each jump starts from the player's position at tap time, not the polled value, and goes
    // through jumpBack so it can offer a way back.
    val jumpTo: (Long, JumpCause) -> Unit = { ms, cause ->
        parts.jumpBack.jump(player, state.mediaId, player.positionMs(), ms, cause)
    }
    val reads = InfoReads(
        target = info.target,
        station = info.station.ui,
        episode = info.episode.ui,
        book = info.book.ui,
        live = info.live.view,
        chapterCount = chapters.size,
        goTo = player.goTo(),
        related = info.related.ui,
    )
    // The chapter action ignores its second argument and plays by index; playStation does nothing
    // when stationHint returns null for the row's name and logo.
    val actions = InfoActions(
        openWeb = { url -> site.openUrl(url) },
        goTo = onGoTo,
        chapter = { i, _ -> player.playAt(i) },
        playStation = { r -> stationHint(r.name, r.logo)?.let { onOpenStationFromHint(r.slug, it) } },
    )
    val sections = sectionsOf(reads)
    // Only live items show an on-air card; for other kinds it is null even when live info exists.
    val onAirTrack = if (live) info.live.view?.onAir else null
    // The thumbs of the on-air and recent songs show the listener's own ratings.
    val rating = LocalSongRating.current
    val recent = info.live.view?.recent.orEmpty()
    // Reruns when the rating source, its controller's epoch, the on-air track or the recent list
    // change, so the thumbs follow new songs and new ratings.
    LaunchedEffect(rating, rating?.controller?.epoch, onAirTrack, recent) { prepareRatingQueue(rating, onAirTrack, recent) }
    // The last argument is true only when the related list is loaded and non-empty.
    val status = statusUi(opening, openingPhase, state, reads.related.value?.related?.isNotEmpty() == true)

    // The offset moves the whole screen by the drag amount; the background paints its full height
    // while it slides.
    Column(
        Modifier
            .fillMaxSize()
            .onSizeChanged { heightPx.intValue = it.height }
            .offset { IntOffset(0, offsetPx.floatValue.roundToInt()) }
            .background(MaterialTheme.colorScheme.background)
            .ocTestId("np.screen"),
    ) {
        // Header: close, the source line, and the overflow menu.
        Row(
            Modifier.fillMaxWidth().padding(horizontal = OcDimens.smallGap),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Uses the same onBack(null) as a drag past the threshold.
            GlyphButton(OcIcon.chevron_down, ocString(OcStr.np_close), { onBack(null) }, Modifier.ocTestId("np.close"))
            Text(
                item?.subtitle ?: state.subtitle.orEmpty(),
                Modifier.weight(1f),
                style = MaterialTheme.typography.labelLarge,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The button that opens the full player exists only in the pane layout.
            if (layout == NowLayout.PANE) {
                GlyphButton(OcIcon.window_wide, ocString(OcStr.np_tab_artwork), onOpenPlayer, Modifier.ocTestId("np.open"))
            }
            GlyphButton(OcIcon.more, ocString(OcStr.np_more), { onSheet(PlayerSheet.ACTIONS) }, Modifier.ocTestId("np.more"))
        }
        // With only the artwork page there are no tabs; picking a tab also reports it through
        // onOpenTab.
        if (pages.size > 1) {
            NowTabs(pages, shown, compact = layout != NowLayout.FULL, onSelect = {
                selected.value = it
                onOpenTab()
            })
        }
        Box(Modifier.weight(1f).fillMaxWidth()) {
            when (shown) {
                NowPage.ARTWORK -> ArtworkPage(
                    art = state.songArtwork ?: state.artwork,
                    live = live,
                    ring = live,
                    ringMode = nowRingMode(opening, openingPhase, state.playing, reduced, state.buffering),
                    onArt = null,
                    title = state.title,
                    line = state.subtitle,
                    primary = {
                        PrimaryControl(
                            primaryKind(state.kind, parts.library != null, parts.saved != null, book != null),
                            item, record?.podcast?.title, book, parts,
                        )
                    },
                    status = { if (live) LiveStatus(player, state, parts.monotonicMs, stationSlug = item?.stationSlug) },
                    onAir = if (onAirTrack != null) { { OnAirCard(onAirTrack, state.artwork) } } else null,
                    connection = connection,
                    resetKey = state.mediaId,
                    items = { nowInfoItems(sections, reads, state.title, actions) },
                )
                // Book rows win only for an audiobook chapter with a loaded book; any other case
                // shows the episode chapter list.
                NowPage.CHAPTERS ->
                    if (state.kind == PlayableKind.AUDIOBOOK_CHAPTER && book != null) {
                        // Rows are matched by their index as text, and the current row is the
                        // playing item's index.
                        BookChaptersPage(bookRows, bookRows.map { it.index.toString() }, state.index.toString(), actions, connection)
                    } else {
                        EpisodeChaptersPage(chapters, chapterAt(chapters, positionMs), { jumpTo(it, JumpCause.CHAPTER_ROW) }, connection)
                    }
                // Gets the position as a function so the transcript reads it itself.
                NowPage.TRANSCRIPT -> TranscriptPage(slot, player::positionMs, state.playing, { jumpTo(it, JumpCause.TRANSCRIPT_LINE) }, connection)
                NowPage.NOTES -> NotesPage(record, site, { jumpTo(it, JumpCause.NOTES_TIME) }, connection)
            }
        }
        // Shown only when statusUi returns a status; its similar action returns to the artwork
        // page.
        status?.let { s ->
            NowStatus(s, onRetry = onRetryOpening, onSimilar = { selected.value = NowPage.ARTWORK })
        }
        parts.jumpBack.pill?.let { pill ->
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                BackPillChip(pill) { parts.jumpBack.back(player) }
            }
        }
        // Live items have no seek bar, because there is no fixed duration to scrub.
        if (!live) {
            val scrub = remember(state.mediaId) { mutableStateOf<Float?>(null) }
            // On release the target is the scrub fraction times the duration: 0.25 of 3 600 000 ms
            // is 900 000 ms; a null duration gives 0.
            SegmentedSeekBar(
                now = state,
                positionMs = positionMs,
                chapters = chapters,
                scrub = scrub.value,
                onScrub = { scrub.value = it },
                onDone = { fromMs ->
                    val to = ((scrub.value ?: 0f) * (state.durationMs ?: 0L)).toLong()
                    scrub.value = null
                    parts.jumpBack.jump(player, state.mediaId, fromMs, to, JumpCause.SLIDER)
                },
            )
        }
        Transport(player, parts, state, chapters, positionMs, opening, openingProvisional, onRetryOpening, onCancelOpening, jumpTo)
        // The output volume, where the host has one: mute, slider, and Up / Down / M while focused.
        LocalVolumeControl.current?.let { v ->
            VolumeRow(v, Modifier.padding(horizontal = OcDimens.screenPadding).volumeKeys(v))
        }
        // Share appears only when a URL can be built for the item and its station; the bookmark is
        // decided by stageBookmark from the kind, the saved store and whether the item is a
        // recording.
        ActionRow(
            actions = stageActions(
                live = live,
                songs = info.live.view?.recent?.isNotEmpty() == true,
                share = item != null && share.url(item, reads.station.value?.station) != null,
                bookmark = stageBookmark(state.kind, parts.saved != null, item?.let(::isRecording) == true),
                speed = state.speedAllowed,
                sound = parts.sound != null,
            ),
            queueCount = player.queueCount,
            sleep = parts.sleep,
            onTap = { action ->
                when (action) {
                    StageAction.UP_NEXT -> onSheet(PlayerSheet.QUEUE)
                    // Speed and sound both open the sound sheet.
                    StageAction.SPEED, StageAction.SOUND -> onSheet(PlayerSheet.SOUND)
                    StageAction.SONGS -> onSheet(PlayerSheet.SONGS)
                    StageAction.SLEEP -> onSheet(PlayerSheet.SLEEP)
                    StageAction.BOOKMARK -> onSheet(PlayerSheet.BOOKMARK)
                    // Share opens directly with no sheet; it does nothing without an item.
                    StageAction.SHARE -> item?.let { share.open(it, reads.station.value?.station) }
                    // Watch has no handler here.
                    StageAction.WATCH -> Unit
                }
            },
            rate = speedText(state.speed),
            soundOn = parts.sound?.anyOn() == true,
            short = layout != NowLayout.FULL,
        )
    }
}

/** Previous/next chapter, skip back/forward and the play button, by what the item allows. */
@Composable
private fun Transport(
    player: PlaybackPort,
    parts: PlayerParts,
    state: NowState,
    chapters: List<com.talsatix.shared.show.EpisodeChapter>,
    positionMs: Long,
    opening: Opening?,
    provisional: Boolean,
    onRetry: () -> Unit,
    onCancel: () -> Unit,
    jumpTo: (Long, JumpCause) -> Unit,
) {
    // The skip buttons show only when controlsFor allows them for this item.
    val c = controlsFor(state)
    val skip = parts.skip.ui
    // Index of the chapter at the playhead; previous is enabled only for an index of 0 or more.
    val at = chapterAt(chapters, positionMs)
    val play = playAction(opening, state, provisional)
    Row(
        Modifier.fillMaxWidth().padding(horizontal = OcDimens.screenPadding),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Chapter buttons exist only for items with usable chapters.
        if (chapters.isNotEmpty()) {
            ChapterButton(previous = true, enabled = at >= 0) {
                // Past the chapter's first seconds previous restarts it, else it goes one back.
                val start = chapters[at].startMs
                // A playhead more than PREVIOUS_RESTART_MS into chapter 2 restarts chapter 2,
                // while one just past its start goes to chapters[1]; in chapter 0 previous always
                // restarts it.
                val to = if (positionMs - start > PREVIOUS_RESTART_MS || at == 0) start else chapters[at - 1].startMs
                jumpTo(to, JumpCause.CHAPTER_PREVIOUS)
            }
        }
        // The labels show the configured skip lengths, so a changed length updates both the
        // visible text and the description.
        if (c.back15) {
            SkipButton(
                ocString(OcStr.sound_skip_back_short, skipLabel(skip.back)),
                ocString(OcStr.sound_back_desc, skipLong(skip.back)),
                { player.skip(SkipDir.BACK) },
                Modifier.ocTestId("np.skip.back"),
            )
        }
        // STOP shows the pause icon as well, so a station being opened looks like it is playing
        // and a tap cancels the opening.
        GlyphButton(
            icon = if (play == PlayAction.PAUSE || play == PlayAction.STOP) OcIcon.pause else OcIcon.play,
            label = ocString(if (play == PlayAction.PAUSE || play == PlayAction.STOP) OcStr.player_pause else OcStr.player_play),
            onClick = {
                when (play) {
                    PlayAction.STOP -> onCancel()
                    PlayAction.RETRY -> onRetry()
                    // Pause and play both toggle the player; INERT ignores the tap.
                    PlayAction.PAUSE, PlayAction.PLAY -> player.toggle()
                    PlayAction.INERT -> Unit
                }
            },
            modifier = Modifier.ocTestId("np.play"),
            filled = true,
            size = OcDimens.nowPrimary,
        )
        if (c.forward30) {
            SkipButton(
                ocString(OcStr.sound_skip_forward_short, skipLabel(skip.forward)),
                ocString(OcStr.sound_forward_desc, skipLong(skip.forward)),
                { player.skip(SkipDir.FORWARD) },
                Modifier.ocTestId("np.skip.forward"),
            )
        }
        if (chapters.isNotEmpty()) {
            // Enabled while a later chapter exists; with the playhead before the first chapter
            // (index -1), next goes to chapter 0.
            ChapterButton(previous = false, enabled = at + 1 < chapters.size) {
                jumpTo(chapters[at + 1].startMs, JumpCause.CHAPTER_NEXT)
            }
        }
    }
}

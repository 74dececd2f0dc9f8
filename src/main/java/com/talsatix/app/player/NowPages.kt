package com.talsatix.app.player

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.ui.HScrollRow
import com.talsatix.app.theme.ocTestId
import com.talsatix.shared.player.NowPage
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import com.talsatix.app.theme.LocalOcColors
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.ui.draw.alpha
import com.talsatix.app.book.ChapterRow
import com.talsatix.shared.catalog.Notes
import com.talsatix.shared.catalog.parseNotes
import com.talsatix.shared.show.EpisodeRecord
import com.talsatix.ui.platform.SiteOpener
import com.talsatix.shared.show.EpisodeChapter
import com.talsatix.ui.platform.LocalSiteOpener
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import com.talsatix.app.theme.ocClickable
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.size
import kotlin.comparisons.minOf
import kotlin.ranges.coerceAtLeast
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.navigationBarsPadding
import com.talsatix.app.show.NotesBody
import com.talsatix.app.show.NotesLinksCard
import com.talsatix.app.show.openNoteLink

/** Stable, page-identity-keyed tab test id (survives a localized or reordered label). */
fun pageTestId(page: NowPage): String =
    when (page) {
        // These ids must equal what the idOf lambda in NowTabs builds from the enum name. For
        // example, TRANSCRIPT gives "np.tab.transcript" in both places.
        NowPage.ARTWORK -> "np.tab.artwork"
        NowPage.CHAPTERS -> "np.tab.chapters"
        NowPage.TRANSCRIPT -> "np.tab.transcript"
        NowPage.NOTES -> "np.tab.notes"
    }

/** Localized page label. */
@Composable
fun pageLabel(page: NowPage): String =
    ocString(
        when (page) {
            NowPage.ARTWORK -> OcStr.np_tab_artwork
            NowPage.CHAPTERS -> OcStr.np_tab_chapters
            NowPage.TRANSCRIPT -> OcStr.np_tab_transcript
            NowPage.NOTES -> OcStr.np_tab_notes
        },
    )

/**
 * Binds the generic track to NowPage labels and test ids; onSelect receives the tapped page.
 */
@Composable
fun NowTabs(
    pages: List<NowPage>,
    selected: NowPage,
    compact: Boolean,
    onSelect: (NowPage) -> Unit,
    modifier: Modifier = Modifier,
) {
    TabTrack(
        pages, selected, compact,
        labelOf = { pageLabel(it) }, idOf = { pageTestId(it) }, onSelect = onSelect, modifier = modifier,
    )
}

/** Shared tab track. Compact tabs keep a minimum width and scroll sideways;
 *  regular tabs share the row width equally (a scrolling row would give weights no width). */
@Composable
private fun <T> TabTrack(
    pages: List<T>,
    selected: T,
    compact: Boolean,
    labelOf: @Composable (T) -> String,
    idOf: (T) -> String,
    onSelect: (T) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = MaterialTheme.colorScheme
    HScrollRow(modifier, scrollable = compact) {
        for (page in pages) {
            // Selection is by equality, so if selected is not in pages no tab is highlighted, and
            // equal duplicates all highlight together.
            val on = page == selected
            val text = labelOf(page)
            // Compact tabs keep a minimum width and may run past the row width; regular tabs take
            // equal weighted shares. The selected state sits on the same clickable node that
            // carries the Tab role.
            Box(
                modifier = (if (compact) Modifier.widthIn(min = OcDimens.tabMinCompact) else Modifier.weight(1f))
                    .ocClickable(text, role = Role.Tab) { onSelect(page) }
                    .semantics(mergeDescendants = false) { this.selected = on }
                    .ocTestId(idOf(page)),
                contentAlignment = Alignment.Center,
            ) {
                // Half the tab inset on each side, so two neighbouring pills are one full tabInset
                // apart.
                Box(
                    modifier = Modifier
                        .padding(horizontal = OcDimens.tabInset / 2, vertical = OcDimens.tabInset)
                        .fillMaxWidth().height(OcDimens.nowTab).clip(RoundedCornerShape(OcDimens.smallGap))
                        .background(if (on) colors.primary else colors.surfaceContainer)
                        .padding(horizontal = OcDimens.gap),
                    contentAlignment = Alignment.Center,
                ) {
                    // One line only, so a long label never makes one tab taller than its
                    // neighbours.
                    Text(
                        text,
                        color = if (on) colors.onPrimary else colors.onSurfaceVariant,
                        fontWeight = if (on) androidx.compose.ui.text.font.FontWeight.Bold
                            else androidx.compose.ui.text.font.FontWeight.Medium,
                        maxLines = 1,
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
            }
        }
    }
}

// The artwork page: the fitted layout when requested, otherwise a scrolling list that
// returns to the top when the reset key changes and follows scroll requests.
@Composable
fun ArtworkPage(
    art: String?,
    live: Boolean,
    ring: Boolean,
    ringMode: NowRingMode,
    onArt: ((cx: Int, cy: Int, art: Int, beat: Float) -> Unit)?,
    title: String,
    line: String?,
    primary: @Composable () -> Unit,
    statusBlock: (@Composable () -> Unit)? = null,
    /** Scroll the list to this index when the request changes. */
    scrollTo: ScrollRequest? = null,
    status: @Composable () -> Unit,
    onAir: (@Composable () -> Unit)?,
    /** Nested scroll connection attached to the list. */
    connection: NestedScrollConnection,
    modifier: Modifier = Modifier,
    /** The list scrolls back to the top whenever this changes. */
    resetKey: Any? = null,
    /** Draw the fitted layout instead of the scrolling list. */
    fit: Boolean = false,
    /** Largest size of the artwork in the fitted layout. */
    artMax: Dp = OcDimens.nowPageArt,
    /** Whether the title/line/chip block is drawn. */
    showInfo: Boolean = true,
    /** Which artwork layer this page draws. Defaults to the whole artwork. */
    part: ArtPart? = ArtPart.ALL,
    /** Controls painted over the artwork. */
    artOverlay: (@Composable BoxScope.() -> Unit)? = null,
    /** Scale-crop the artwork to the square. */
    artCover: Boolean = false,
    items: LazyListScope.() -> Unit,
) {
    // The fitted layout gets neither scrollTo nor connection, so scroll requests and the nested
    // scroll connection only take effect on the list below.
    if (fit) {
        FittedArtworkPage(
            art, live, ring, ringMode, onArt, title, line, primary, statusBlock, status,
            onAir, modifier, resetKey, items, artMax, showInfo, part, artOverlay, artCover)
        // Returning here keeps the list state and both effects from being created for the fitted
        // layout.
        return
    }
    // Back to the top whenever the page changes.
    val list = rememberLazyListState()
    // This also runs on first composition, even with a null key, so a fresh page always starts at
    // the top; the jump is not animated.
    LaunchedEffect(resetKey) { list.scrollToItem(0) }
    // Animate to the requested row (keyed only on the request).
    LaunchedEffect(scrollTo) {
        // Null and negative indices are ignored. The effect restarts only when the request
        // changes, so a request equal to the previous one does not scroll again.
        if (scrollTo != null && scrollTo.index >= 0) list.animateScrollToItem(scrollTo.index)
    }
    LazyColumn(
        modifier = modifier.fillMaxSize().nestedScroll(connection),
        state = list,
        contentPadding = PaddingValues(top = OcDimens.gap),
        verticalArrangement = Arrangement.spacedBy(OcDimens.gap),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        artworkPageLazyContent(
            live, ring, ringMode, art, artCover, onArt, artOverlay, primary, title, line,
            statusBlock, status, onAir, items,
        )
    }
}

// Fitted artwork page: lays out the artwork, title, status, on-air and info
// areas and keeps the info list scrolled to its top when the reset key changes.
@Composable
private fun FittedArtworkPage(
    art: String?,
    live: Boolean,
    ring: Boolean,
    ringMode: NowRingMode,
    onArt: ((Int, Int, Int, Float) -> Unit)?,
    title: String,
    line: String?,
    primary: @Composable () -> Unit,
    statusBlock: (@Composable () -> Unit)?,
    status: @Composable () -> Unit,
    onAir: (@Composable () -> Unit)?,
    modifier: Modifier,
    resetKey: Any?,
    items: LazyListScope.() -> Unit,
    artMax: Dp,
    showInfo: Boolean,
    part: ArtPart?,
    artOverlay: (@Composable BoxScope.() -> Unit)?,
    artCover: Boolean,
) {
    // Not keyed on resetKey; the same list state survives a key change and is moved back to the
    // top by the effect instead.
    val info = rememberLazyListState()
    // Keyed on resetKey, so a new key starts touched at false again, matching the scroll reset
    // below.
    var touched by remember(resetKey) { mutableStateOf(false) }
    // Scrolling to the top before collecting means the first emitted pair is (0, 0), so the reset
    // itself never sets touched; only later scrolling away from the top does.
    LaunchedEffect(resetKey) {
        info.scrollToItem(0)
        snapshotFlow { info.firstVisibleItemIndex to info.firstVisibleItemScrollOffset }.collect { (i, o) ->
            if (i != 0 || o != 0) touched = true
        }
    }
    // TITLE and STATUS take only the width, so their height follows their content.
    Column(
        modifier
            .then(if (part == ArtPart.TITLE || part == ArtPart.STATUS) Modifier.fillMaxWidth() else Modifier.fillMaxSize())
            .padding(top = OcDimens.gap),
        verticalArrangement = Arrangement.spacedBy(OcDimens.gap),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (part != ArtPart.TEXT && part != ArtPart.TITLE && part != ArtPart.STATUS) {
            // When the info list is also shown, both weight-1 children split the leftover height
            // equally.
            BoxWithConstraints(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                // requiredSize ignores the box's constraints, so a non-cover artwork stays at
                // artMax even when the weighted box is smaller; the box centres it.
                FittedArtwork(artMax, ring, ringMode, art, live, onArt, artCover, artOverlay)
            }
        }
        if (part != ArtPart.ART && part != ArtPart.STATUS) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = OcDimens.screenPadding),
                horizontalArrangement = Arrangement.spacedBy(OcDimens.gap),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(OcDimens.tabInset)) {
                    Text(
                        title,
                        fontWeight = FontWeight.Bold,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.titleLarge,
                    )
                    // statusBlock takes precedence over line; with both null only the title
                    // appears.
                    if (statusBlock != null) {
                        statusBlock()
                    } else line?.let {
                        Text(
                            it,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.bodyLarge,
                        )
                    }
                }
                primary()
            }
        }
        // Status, on-air and info appear only for live content, and never in the ART or TITLE
        // parts.
        if (live && part != ArtPart.ART && part != ArtPart.TITLE) {
            Box(Modifier.padding(horizontal = OcDimens.screenPadding), contentAlignment = Alignment.TopStart) { status() }
            if (onAir != null) {
                Box(Modifier.padding(horizontal = OcDimens.screenPadding)) { onAir() }
            }
            if (showInfo) {
                LazyColumn(
                    Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .ocTestId("np.info")
                        .onPreviewKeyEvent { touched = true; false }
                        .pointerInput(resetKey) {
                            // Any pointer activity on the info list marks it as touched.
                            awaitPointerEventScope {
                                // Events are observed without being consumed, so the list still
                                // scrolls; the loop ends only when the key changes or the list
                                // leaves composition.
                                while (true) {
                                    awaitPointerEvent()
                                    touched = true
                                }
                            }
                        },
                    state = info,
                    verticalArrangement = Arrangement.spacedBy(OcDimens.gap),
                ) {
                    items()
                }
            }
        }
    }
}

// Artwork page item: the artwork inside the ring or on its own, with an optional overlay.
@Composable
private fun LazyItemScope.artworkPageArtItem(
  ring: Boolean,
  ringMode: NowRingMode,
  art: String?,
  live: Boolean,
  onArt: ((Int, Int, Int, Float) -> Unit)?,
  artCover: Boolean,
  artOverlay: (@Composable BoxScope.() -> Unit)?,
) {
  if (ring) {
    Box(
      Modifier.padding(horizontal = OcDimens.screenPadding)
        .widthIn(max = OcDimens.nowPageArt).fillMaxWidth().aspectRatio(1f),
    ) {
      // Box stacks children in call order, so the ring is drawn first and the artwork, inset by
      // nowRingPad, covers its centre while the ring stays visible around the edge.
      NowRing(ringMode, Modifier.fillMaxSize())
      NowArtwork(
        art, live, onArt,
        Modifier.fillMaxSize().padding(OcDimens.nowRingPad)
          .clip(RoundedCornerShape(OcDimens.nowArtCorner)),
        artCover,
      )
      // The overlay repeats the artwork's inset and clip so it covers exactly the artwork, not the
      // ring, and sits on top of it.
      if (artOverlay != null) {
        Box(
          Modifier.fillMaxSize().padding(OcDimens.nowRingPad)
            .clip(RoundedCornerShape(OcDimens.nowArtCorner)),
        ) { artOverlay() }
      }
    }
  } else {
    // Without the ring, the whole box is clipped to the artwork's rounded corners.
    Box(
      Modifier.padding(horizontal = OcDimens.screenPadding)
        .widthIn(max = OcDimens.nowPageArt).fillMaxWidth().aspectRatio(1f)
        .clip(RoundedCornerShape(OcDimens.nowArtCorner)),
    ) {
      NowArtwork(art, live, onArt, Modifier.fillMaxSize(), artCover)
      // The overlay is already clipped by the enclosing box.
      if (artOverlay != null) artOverlay()
    }
  }
}

// Two private composables that lay out the title row and the status box
// of the artwork page inside lazy list items.

@Composable
private fun ArtworkPageTitleItem(
    primary: @Composable () -> Unit,
    title: String,
    statusBlock: (@Composable () -> Unit)?,
    line: String?,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = OcDimens.screenPadding),
        horizontalArrangement = Arrangement.spacedBy(OcDimens.gap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the column only the width left after primary is measured, so a long
        // title or line ellipsizes instead of pushing primary out of the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(OcDimens.tabInset),
        ) {
            Text(
                title,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // A non-null statusBlock replaces the line entirely, even when line is also set. With
            // both null, only the title shows.
            if (statusBlock != null) {
                statusBlock()
            } else {
                line?.let {
                    Text(
                        it,
                        style = MaterialTheme.typography.bodyLarge,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
        primary()
    }
}

@Composable
private fun ArtworkPageStatusItem(
    status: @Composable () -> Unit,
) {
    // Uses the same horizontal padding as the title row, so the status lines up with the title's
    // left edge.
    Box(Modifier.padding(horizontal = OcDimens.screenPadding)) { status() }
}

@Composable
private fun LazyItemScope.artworkPageOnAirItem(onAir: @Composable () -> Unit) {
    Box(
        modifier = Modifier.padding(horizontal = OcDimens.screenPadding, vertical = 0.dp),
        contentAlignment = Alignment.TopStart,
    ) { onAir() }
}

/**
 * The lazy artwork-page items: the art, the title block, status and on-air when live, the
 * caller's own items, and a trailing end item.
 */
private fun LazyListScope.artworkPageLazyContent(
    live: Boolean,
    ring: Boolean,
    ringMode: NowRingMode,
    art: String?,
    artCover: Boolean,
    onArt: ((Int, Int, Int, Float) -> Unit)?,
    artOverlay: (@Composable BoxScope.() -> Unit)?,
    primary: @Composable () -> Unit,
    title: String,
    line: String?,
    statusBlock: (@Composable () -> Unit)?,
    status: @Composable () -> Unit,
    onAir: (@Composable () -> Unit)?,
    content: LazyListScope.() -> Unit,
) {
    item(key = "art", contentType = "art") {
        artworkPageArtItem(ring, ringMode, art, live, onArt, artCover, artOverlay)
    }

    item(key = "title", contentType = "text") {
        ArtworkPageTitleItem(primary, title, statusBlock, line)
    }

    // Status and on-air items exist only while live, and on-air also needs onAir; fixed keys let
    // the other items keep their state as these come and go.
    if (live) {
        item(key = "status", contentType = "status") { ArtworkPageStatusItem(status) }

        if (onAir != null) {
            item(key = "onair", contentType = "onair") { artworkPageOnAirItem(onAir) }
        }
    }

    // Caller items go after the live items and before "end"; their keys must not reuse "art",
    // "title", "status", "onair" or "end", since a lazy list rejects duplicate keys.
    content()

    // Trailing item closing the list.
    item(key = "end", contentType = "end") { EndSpacer() }
}

@Composable
private fun BoxWithConstraintsScope.FittedArtwork(
    artMax: Dp,
    ring: Boolean,
    ringMode: NowRingMode,
    art: String?,
    live: Boolean,
    onArt: ((Int, Int, Int, Float) -> Unit)?,
    artCover: Boolean,
    artOverlay: @Composable (BoxScope.() -> Unit)?,
) {
    // Takes the smallest of the width minus padding on both sides, the height and artMax, floored
    // at zero for tight constraints. With 360dp width, 16dp padding, 500dp height and a 320dp
    // artMax, the side is 320dp.
    val side = minOf(maxWidth - OcDimens.screenPadding * 2, maxHeight, artMax)
        .coerceAtLeast(0.dp)
    if (ring) {
        // The ring fills the square; the artwork and the overlay are inset
        // inside it by nowRingPad.
        Box(Modifier.size(side).ocTestId("np.art")) {
            NowRing(ringMode, modifier = Modifier.fillMaxSize())
            NowArtwork(
                art,
                live,
                onArt,
                modifier = Modifier.fillMaxSize().padding(OcDimens.nowRingPad)
                    .clip(RoundedCornerShape(OcDimens.nowArtCorner)),
                cover = artCover,
            )
            if (artOverlay != null) {
                // Same padding and clip as the artwork, so the overlay covers only the artwork and
                // not the ring.
                Box(Modifier.fillMaxSize().padding(OcDimens.nowRingPad).clip(RoundedCornerShape(OcDimens.nowArtCorner))) {
                    artOverlay()
                }
            }
        }
    } else {
        // The clip sits on the outer box, so the artwork and the overlay share one rounded
        // outline.
        Box(
            Modifier.size(side).ocTestId("np.art")
                .clip(RoundedCornerShape(OcDimens.nowArtCorner)),
        ) {
            NowArtwork(art, live, onArt, modifier = Modifier.fillMaxSize(), cover = artCover)
            if (artOverlay != null) {
                // Overlay drawn on top of the artwork.
                artOverlay()
            }
        }
    }
}

/** The list's last item: keeps the final row clear of the navigation bar. */
@Composable
private fun EndSpacer() {
    Spacer(Modifier.navigationBarsPadding())
}

// Adds the caller's items followed by a trailing "end" item.
private fun LazyListScope.endingItems(block: LazyListScope.() -> Unit) {
    block()
    // Lazy list keys must be unique, so the caller's block must not use the key "end".
    item(key = "end", contentType = "end") { EndSpacer() }
}

// Parsed shownotes of the record (HTML description preferred), or null when there is
// no description or the parse yields no blocks.
fun notesOf(record: EpisodeRecord?): Notes? =
    record?.let { rec ->
        (rec.descriptionHtml ?: rec.description)
            ?.let { parseNotes(it, durationSeconds = rec.episode.durationSeconds) }
            ?.takeIf { it.blocks.isNotEmpty() }
    }

/**
 * Notes for the open episode, or its description as plain text when there are none. The body and the
 * links card come from [com.talsatix.app.show].
 */
@Composable
fun NotesPage(
    record: EpisodeRecord?,
    site: SiteOpener,
    onJump: (Long) -> Unit,
    connection: NestedScrollConnection,
    modifier: Modifier = Modifier,
) {
    // Shownotes are re-parsed only when the record changes, not on every recomposition.
    val notes = remember(record) { notesOf(record) }
    val onLink: (String) -> Unit = { url -> openNoteLink(site, url) { site.openUrl(url) } }
    // The connection lets an enclosing container take part in this list's scrolling.
    LazyColumn(modifier.nestedScroll(connection)) {
        if (notes != null) {
            item(key = "notes", contentType = "notes") {
                // Note timestamps are in seconds; playback jumps take milliseconds.
                NotesBody(notes, onLink, { seconds -> onJump(seconds * 1000L) })
            }
            if (notes.links.isNotEmpty()) {
                item(key = "links", contentType = "links") {
                    NotesLinksCard(notes.links, onLink)
                }
            }
        } else {
            // A null or blank description adds no item, leaving only the end spacer.
            record?.description?.takeIf { it.isNotBlank() }?.let {
                // This shares the "notes" content type with the notes body. Only one of the two is
                // ever present, so they can reuse each other's layout.
                item(key = "plain", contentType = "notes") {
                    Text(
                        it,
                        Modifier.padding(horizontal = OcDimens.screenPadding),
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
            }
        }
        // The end spacer is always last, keeping the final row clear of the navigation bar.
        item(key = "end", contentType = "end") {
            Spacer(Modifier.navigationBarsPadding())
        }
    }
}

/**
 * Chapter rows of the open book, laid out by [chapterRows].
 */
@Composable
fun BookChaptersPage(
    rows: List<ChapterRow>,
    chapterIds: List<String>,
    currentId: String,
    actions: InfoActions,
    connection: NestedScrollConnection,
    modifier: Modifier = Modifier,
) {
    LazyColumn(modifier.nestedScroll(connection)) {
        chapterRows(rows, chapterIds, currentId, actions)
        item(key = "end", contentType = "end") {
            Spacer(Modifier.navigationBarsPadding())
        }
    }
}

/**
 * Episode chapters page: a lazy list of the episode's chapters that opens scrolled to the
 * chapter that was current when the page was first shown.
 */
@Composable
fun EpisodeChaptersPage(
    chapters: List<EpisodeChapter>,
    current: Int,
    onJump: (Long) -> Unit,
    connection: NestedScrollConnection,
    modifier: Modifier = Modifier,
) {
    val site = LocalSiteOpener.current
    val listState = rememberLazyListState()
    // Captured once, so later changes to current do not move the list while the user is reading
    // it.
    val startIndex = remember { current }
    // Open on the chapter that was current at first composition; runs only once.
    LaunchedEffect(Unit) {
        // A new list already starts at index 0, so only a later chapter needs a scroll.
        if (startIndex > 0) listState.scrollToItem(startIndex)
    }
    LazyColumn(
        state = listState,
        modifier = modifier
            .fillMaxSize()
            .nestedScroll(connection),
        verticalArrangement = Arrangement.spacedBy(OcDimens.gap),
        contentPadding = PaddingValues(top = OcDimens.gap),
    ) {
        // Takes the live current, not startIndex, so the content is given each new value while the
        // scroll position stays put.
        episodeChaptersContent(chapters, current, onJump, site)
    }
}

/** The transcript page; shows nothing when there is no transcript slot. */
@Composable
fun TranscriptPage(
    slot: TranscriptSlot?,
    positionMs: () -> Long,
    playing: Boolean,
    onJump: (Long) -> Unit,
    connection: NestedScrollConnection,
    modifier: Modifier = Modifier,
) {
    // With no slot, nothing is emitted, not even the nested scroll hookup.
    if (slot == null) return
    Column(modifier = modifier.fillMaxSize().nestedScroll(connection)) {
        slot.content(positionMs, playing, onJump)
    }
}

/**
 * Chapters of the open episode: a row jumps playback to its chapter's start, and a chapter that has a
 * link can open it through the site opener.
 */
private fun LazyListScope.episodeChaptersContent(
    chapters: List<EpisodeChapter>,
    current: Int,
    onJump: (Long) -> Unit,
    site: SiteOpener,
) {
    items(
        count = chapters.size,
        key = { "chapter:$it:${chapters[it].startMs}" },
        contentType = { "chapter" },
    ) { i ->
        val chapter = chapters[i]
        // An out-of-range current index, such as -1, highlights no row. A chapter without a
        // url makes the link action do nothing.
        EpisodeChapterRow(
            chapter,
            i == current,
            { onJump(chapter.startMs) },
            { chapter.url?.let { site.openUrl(it) } },
        )
    }
    item(key = "end", contentType = "end") {
        Spacer(Modifier.navigationBarsPadding())
    }
}

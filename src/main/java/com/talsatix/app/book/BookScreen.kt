/*
 * Renders the book page by driving a BookController through its lifecycle and laying out the
 * controller's ui snapshot. BookScreen opens the controller for the slug on entering composition,
 * closes it on leaving, and forwards each reachability value. It builds one remembered BookActions
 * that routes play, queue, site and favourite requests through the controller to the ambient
 * playback, download slots and site opener. Until a book exists it defers to Notice, which picks a
 * skeleton or a message from the load state. After that, one section renderer is shared by a
 * single narrow list and a wide two-pane layout.
 */
package com.talsatix.app.book

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocTestId
import com.talsatix.app.ui.DetailEmpty
import com.talsatix.app.ui.DetailNotice
import com.talsatix.app.ui.DetailSkeleton
import com.talsatix.app.ui.LocalDetailSlots
import com.talsatix.app.ui.MemberButton
import com.talsatix.app.ui.MemberControl
import com.talsatix.app.ui.MoreOnSite
import com.talsatix.app.ui.PublishTitle
import com.talsatix.shared.book.BookSection
import com.talsatix.shared.book.bookProgress
import com.talsatix.shared.book.bookResumeToShow
import com.talsatix.shared.catalog.bookPath
import com.talsatix.shared.catalog.chapterPlayables
import com.talsatix.shared.layout.listDetail
import com.talsatix.shared.sync.Reachability
import com.talsatix.ui.platform.LocalSiteOpener
import com.talsatix.ui.playback.LocalPlayback
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/**
 * The book page: its sections in one scrolling list, or on wide windows the chapters in
 * a second pane beside the other sections.
 */
@Composable
fun BookScreen(
    controller: BookController,
    favourite: BookFavourite?,
    slug: String,
    reachability: Reachability,
    modifier: Modifier = Modifier,
) {
    val playback = LocalPlayback.current
    val slots = LocalDetailSlots.current
    val site = LocalSiteOpener.current

    // Keyed on controller and slug, so a change to either runs close for the old session before
    // open runs for the new one, and leaving composition always ends with close.
    DisposableEffect(controller, slug) {
        controller.open(slug)
        onDispose { controller.close() }
    }
    // Tell the controller about each change in reachability.
    LaunchedEffect(reachability) { controller.onReachability(reachability) }

    val ui = controller.ui
    val bookId = ui.book?.id
    // The == true comparison turns a null from the safe call (no favourite) into false, so
    // memberOn is true only with a book id whose isOn returns true.
    val memberOn = bookId != null && favourite?.isOn?.invoke(bookId) == true
    // memberOn is a key, so every favourite flip rebuilds the actions and the MemberControl
    // captures the current state; toggle gets its negation, for example on toggles with false.
    val actions =
        remember(controller, favourite, slots, site, playback, bookId, memberOn) {
            // A favourite only for a real book.
            val fav =
                favourite?.let { f ->
                    ui.book?.let { b ->
                        MemberControl(memberOn) { f.toggle(b, !memberOn) }
                    }
                }
            // Each play lambda passes the controller a callback that receives the items and start
            // index; without a playback the safe call drops it. queueChapter enqueues only when
            // queueItem returns non-null, and reports the result to slots.enqueued at the same
            // position.
            BookActions(
                playHero = { controller.play(BookPlayFrom.HERO, null) { items, start -> playback?.play(items, start) } },
                playChapter = { index -> controller.play(BookPlayFrom.CHAPTER, index) { items, start -> playback?.play(items, start) } },
                queueChapter = { index, position -> controller.queueItem(index)?.let { playback?.enqueue(it, position) { result -> slots.enqueued(result, position) } } },
                openSite = { path -> site.open(path); Unit },
                member = fav,
            )
        }

    val book = ui.book
    val listState = rememberLazyListState()
    // derivedStateOf makes readers recompose only when the boolean flips, not on every scroll
    // step; it turns true once the first list item has scrolled fully out of view.
    val heroGone by remember { derivedStateOf { listState.firstVisibleItemIndex > 0 } }
    // The top bar shows the title only once the hero has scrolled away.
    PublishTitle(if (heroGone) book?.title else null)
    // PublishTitle runs before this early return, so while loading the top bar is handed null.
    if (book == null) {
        Notice(ui.state, controller::retry, modifier)
        return
    }

    // Recomputed only when the book changes; its ids feed the chapter list, and the list itself
    // goes to the download button and status.
    val chapterItems = remember(book) { chapterPlayables(book, 0L) }
    val shown = remember(ui.resume) { bookResumeToShow(ui.resume) }
    val fraction =
        remember(shown, ui.chapters) {
            // fraction stays null when there is no resume to show, and then no progress line is
            // drawn.
            shown?.let { r -> bookProgress(ui.chapters.map { it.seconds }, r) }
        }

    // Each section's content, shared by both layouts.
    val sectionContent: @Composable (BookSection) -> Unit = { section ->
        when (section) {
            BookSection.HERO ->
                Column(verticalArrangement = Arrangement.spacedBy(OcDimens.gap)) {
                    // The hero receives the chapter count from ui.chapters, so it can read zero
                    // while the book itself has loaded.
                    BookHero(book, ui.chapters.size)
                    // Without a Play section, the favourite button sits under the hero.
                    if (BookSection.PLAY !in ui.sections) {
                        actions.member?.let { m ->
                            MemberButton(
                                m,
                                ocString(OcStr.book_remove_favorite),
                                ocString(OcStr.book_add_favorite),
                                Modifier.ocTestId("book.favourite"),
                            )
                        }
                    }
                }
            BookSection.PLAY ->
                Column(
                    Modifier.padding(top = OcDimens.stationBeforePlay),
                    verticalArrangement = Arrangement.spacedBy(OcDimens.smallGap + OcDimens.smallGap / 2),
                    horizontalAlignment = Alignment.Start,
                ) {
                    BookPlay(shown, actions) {
                        // The download button appears only when a downloads slot is provided.
                        slots.downloads?.BookButton(chapterItems, Modifier.ocTestId("book.download"))
                    }
                    fraction?.let { BookProgressLine(it) }
                    slots.downloads?.BookStatus(chapterItems, Modifier.padding(horizontal = OcDimens.screenPadding))
                }
            BookSection.ABOUT ->
                Box(Modifier.padding(top = OcDimens.bookSectionGap), contentAlignment = Alignment.TopStart) { BookAbout(book) }
            BookSection.CHAPTERS ->
                Box(Modifier.padding(top = OcDimens.bookSectionGap), contentAlignment = Alignment.TopStart) {
                    BookChapters(ui.chapters, actions, chapterItems.map { it.id }, shown, book.title, book.cover)
                }
            BookSection.SITE ->
                Box(Modifier.padding(top = OcDimens.bookSectionGap), contentAlignment = Alignment.TopStart) {
                    MoreOnSite(bookPath(book.slug), actions.openSite)
                }
        }
    }
    val noChapters: @Composable () -> Unit = { DetailEmpty(ocString(OcStr.book_no_chapters)) }
    val padding = PaddingValues(top = OcDimens.screenPadding, bottom = OcDimens.bookBottomPad)
    BoxWithConstraints(modifier.fillMaxSize()) {
        // listDetail picks the two-pane layout from the available width.
        if (listDetail(maxWidth)) {
            // The right pane has its own scroll state, so scrolling the chapters never changes
            // heroGone, which follows only the left pane.
            val chaptersState = rememberLazyListState()
            Row(Modifier.fillMaxSize().ocTestId("book.wide")) {
                LazyColumn(
                    modifier = Modifier.width(400.dp).fillMaxHeight(),
                    state = listState,
                    contentPadding = padding,
                ) {
                    // Chapters are removed from the left pane and drawn on the right; items are
                    // keyed by section name, so each section keeps its item state when the section
                    // list changes.
                    items(
                        ui.sections.filter { it != BookSection.CHAPTERS },
                        key = { it.name },
                        contentType = { it.name },
                    ) { sectionContent(it) }
                }
                // Hairline divider between the two panes.
                Box(Modifier.width(1.dp).fillMaxHeight().background(MaterialTheme.colorScheme.outlineVariant))
                Box(Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.TopCenter) {
                    LazyColumn(
                        modifier = Modifier.widthIn(max = 640.dp).fillMaxHeight(),
                        state = chaptersState,
                        contentPadding = padding,
                    ) {
                        // Chapters are drawn here only when ui.sections includes them; the right
                        // pane otherwise holds just the empty note or nothing.
                        if (BookSection.CHAPTERS in ui.sections) item(key = "CHAPTERS") { sectionContent(BookSection.CHAPTERS) }
                        // The no-chapters note depends only on an empty chapter list, not on
                        // whether a CHAPTERS section is present.
                        if (ui.chapters.isEmpty()) item(key = "none") { noChapters() }
                    }
                }
            }
        } else {
            // The narrow layout centres one list, at most 720 dp wide, holding every section in
            // order.
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
                LazyColumn(
                    modifier = Modifier.widthIn(max = 720.dp).fillMaxSize(),
                    state = listState,
                    contentPadding = padding,
                ) {
                    items(ui.sections, key = { it.name }, contentType = { it.name }) { sectionContent(it) }
                    if (ui.chapters.isEmpty()) item(key = "none") { noChapters() }
                }
            }
        }
    }
}

/**
 * What the book page shows instead of the book: the loading skeleton, the not-found
 * note, or a retry notice for an offline or unavailable book.
 */
@Composable
private fun Notice(state: BookState, retry: () -> Unit, modifier: Modifier) {
    when (state) {
        // Notice is reached only without a book, so OK without a book also shows the skeleton.
        BookState.LOADING, BookState.OK -> DetailSkeleton(modifier)
        // Not-found gets no retry action; the else branch covers OFFLINE and every other state,
        // and those notices do get retry.
        BookState.NOT_FOUND -> DetailNotice(null, ocString(OcStr.book_not_found), null, modifier)
        else ->
            DetailNotice(
                null,
                ocString(if (state == BookState.OFFLINE) OcStr.book_offline else OcStr.book_unavailable),
                retry,
                modifier,
            )
    }
}

package com.talsatix.app.player

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.nestedScroll
import com.talsatix.app.show.NotesBody
import com.talsatix.app.show.NotesLinksCard
import com.talsatix.app.show.openNoteLink
import com.talsatix.app.theme.OcDimens
import com.talsatix.shared.show.EpisodeChapter
import com.talsatix.shared.show.EpisodeRecord
import com.talsatix.ui.platform.SiteOpener

/**
 * Notes for the open episode, or its description as plain text when there are none. The body and the
 * links card come from [com.talsatix.app.show].
 */
@Composable
private fun NotesPage(
    record: EpisodeRecord?,
    site: SiteOpener,
    onJump: (Long) -> Unit,
    connection: NestedScrollConnection,
    modifier: Modifier = Modifier,
) {
    val notes = record?.notes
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
private fun <C : Any, M : MediaFile> BookChaptersPage(
    rows: List<ChapterRow<C>>,
    chapterIds: List<String>,
    currentId: String?,
    actions: InfoActions<C, M>,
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
 * Chapters of the open episode: a row jumps playback to its chapter's start, and a chapter that has a
 * link can open it through the site opener.
 */
@Composable
private fun EpisodeChaptersPage(
    chapters: List<EpisodeChapter>,
    current: Int,
    onJump: (Long) -> Unit,
    connection: NestedScrollConnection,
    modifier: Modifier = Modifier,
) {
    val site = LocalSite.current
    LazyColumn(modifier.nestedScroll(connection)) {
        items(
            count = chapters.size,
            key = { "chapter:${chapters[it].startMs}" },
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
}

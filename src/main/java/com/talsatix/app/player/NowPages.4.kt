package com.talsatix.app.player

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.text.font.FontWeight

import com.talsatix.app.book.ChapterRow
import com.talsatix.app.theme.OcColor
import com.talsatix.app.theme.OcDimens
import com.talsatix.shared.catalog.Notes
import com.talsatix.shared.catalog.parseNotes
import com.talsatix.shared.show.EpisodeRecord
import com.talsatix.ui.platform.SiteOpener

// Parsed shownotes of the record (HTML description preferred), or null when there is
// no description or the parse yields no blocks.
fun notesOf(record: EpisodeRecord?): Notes? =
    record?.let { rec ->
        (rec.descriptionHtml ?: rec.description)
            ?.let { parseNotes(it, durationSeconds = rec.episode.durationSeconds) }
            ?.takeIf { it.blocks.isNotEmpty() }
    }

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
    // Keeps one link handler per opener so rows don't receive a new lambda on each recomposition.
    val onLink = remember(site) { { url: String -> notesPageLink(site, url) } }
    LazyColumn(
        modifier.fillMaxSize().nestedScroll(connection),
        contentPadding = PaddingValues(top = OcDimens.gap),
        verticalArrangement = Arrangement.spacedBy(OcDimens.gap),
    ) { notesPageContent(notes, record, onLink, onJump, this) }
}

/**
 * Chapter list for a book; rows are keyed by chapter id.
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
    LazyColumn(
        modifier.fillMaxSize().nestedScroll(connection),
        contentPadding = PaddingValues(top = OcDimens.gap),
        verticalArrangement = Arrangement.spacedBy(OcDimens.gap),
    ) { bookChaptersContent(rows, chapterIds, currentId, actions, this) }
}

internal fun notesPageLink(site: SiteOpener, url: String) { site.openSite(url) }

internal fun notesPageContent(
    notes: Notes?, record: EpisodeRecord?, onLink: (String) -> Unit, onJump: (Long) -> Unit,
    scope: LazyListScope,
) {
    if (notes != null) {
        // Block hashes serve as item keys, and LazyColumn requires each key to be unique within
        // the list.
        scope.items(notes.blocks, key = { it.hashCode() }) { block ->
            NoteBlockRow(block, onLink, onJump, isCurrent = false)
        }
    } else scope.item {
        // No structured shownotes worth parsing — fall back to the plain Info
        // description rather than leaving the tab silently empty.
        val desc = record?.descriptionHtml ?: record?.description
        // A description can still exist here when its parse gave no blocks; the HTML form is
        // preferred, so tags are stripped first.
        if (desc != null) Body(desc.stripTags()) else Dim("No notes.")
    }
}

internal fun bookChaptersContent(
    rows: List<ChapterRow>, chapterIds: List<String>, currentId: String, actions: InfoActions,
    scope: LazyListScope,
) {
    // Set built once per composition so each row's membership check is a lookup, not a list scan.
    val settled = chapterIds.toSet()
    scope.items(rows, key = { it.chapter.id }) { row ->
        val c = row.chapter
        // Any one of these blocks playback: no audio pool, an id absent from chapterIds, or a row
        // not yet generated. Blocked rows stay visible at half opacity but ignore taps.
        val blocked = c.audioPool == null || c.id !in settled || !row.generated
        Card(
            Modifier
                .fillMaxWidth()
                .clickable(enabled = !blocked) { row.play() }
                .alpha(if (blocked) 0.5f else 1f),
            colors = CardDefaults.cardColors(
                containerColor = if (c.id == currentId) MaterialTheme.colorScheme.secondaryContainer
                else MaterialTheme.colorScheme.surfaceVariant,
            ),
        ) { Column { Body(c.title, modifier = Modifier.padding(OcDimens.pad)); row.meta() } }
    }
    // Always added after the chapters, even when rows is empty.
    scope.item {
        Text(
            "Generate Up to Here",
            color = OcColor.accent,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(vertical = OcDimens.pad).clickable(onClick = actions.onGenerateUpToHere),
        )
    }
}

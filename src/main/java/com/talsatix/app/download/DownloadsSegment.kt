/*
 * Turns the download rows in DownloadsUi into a scrolling list in which audiobook chapters that
 * share a parent id fold into one book entry, while every other row stays its own episode entry.
 * DownloadsSegment calls downloadEntries on each composition and shows a centered message when the
 * result is empty. Otherwise it hands each entry to EpisodeEntry or BookEntry. Both build their
 * status text from label-key helpers and pass layout to EntryShell, which makes the
 * artwork-and-text row play the entry and places EntryAction buttons below it. Playback goes
 * through the play callback with a start index of 0, and retry and remove go through
 * DownloadsActions by item id.
 */
package com.talsatix.app.download

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocClickable
import com.talsatix.app.ui.OcArtworkTile
import com.talsatix.shared.download.DownloadOrigin
import com.talsatix.shared.download.DownloadRow
import com.talsatix.shared.download.DownloadState
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.PlayableKind
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/**
 * Collapses the download rows into the list: audiobook chapters of one book
 * become a single [DownloadEntry.Book]; everything else stays a standalone
 * episode. Chapters group by [DownloadRow.parentId].
 */
fun downloadEntries(rows: List<DownloadRow>): List<DownloadEntry> {
    // The groups are built first so that each book entry gets all of its chapters, even those that
    // come later in rows than the first one. Within each group, chapters keep their order from
    // rows.
    val byBook = rows
        .filter { it.item.kind == PlayableKind.AUDIOBOOK_CHAPTER }
        .groupBy { it.parentId }
    // The set holds nullable ids, so chapters with a null parentId all share the null group and
    // collapse into a single book entry.
    val seen = HashSet<String?>()
    // The output follows the order of rows, and a book sits where its first chapter appears. For
    // example, rows [chapter A1, episode E, chapter A2] give [Book(A: A1, A2), Episode(E)].
    return rows.mapNotNull { row ->
        if (row.item.kind != PlayableKind.AUDIOBOOK_CHAPTER) {
            DownloadEntry.Episode(row)
        } else if (seen.add(row.parentId)) {
            // getValue cannot miss here, because every chapter row's parentId is a key in byBook.
            DownloadEntry.Book(row.parentId, byBook.getValue(row.parentId))
        } else {
            null
        }
    }
}

/**
 * The downloads list. Renders each [DownloadEntry]: a standalone episode as
 * one row, or a book as one collapsed row per book. Shows an empty-state
 * message when there is nothing downloaded.
 */
@Composable
fun DownloadsSegment(
    ui: DownloadsUi,
    actions: DownloadsActions,
    state: LazyListState,
    unmetered: Boolean,
    play: (List<PlayableItem>, Int) -> Unit,
) {
    // Nothing remembers this result, so it is recomputed on every recomposition from the current
    // rows.
    val entries = downloadEntries(ui.rows)

    // Returning early means the LazyColumn is not composed at all while the list is empty.
    if (entries.isEmpty()) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(OcDimens.screenPadding * 2),
            verticalArrangement = Arrangement.spacedBy(OcDimens.smallGap, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = ocString(OcStr.downloads_empty),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center,
            )
        }
        return
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = state,
        contentPadding = PaddingValues(vertical = OcDimens.smallGap),
    ) {
        // LazyColumn needs each key to be distinct. contentType keeps composition reuse within one
        // kind, book with book and episode with episode.
        items(
            entries,
            key = { it.key },
            contentType = { if (it is DownloadEntry.Book) "book" else "episode" },
        ) { entry ->
            when (entry) {
                is DownloadEntry.Book -> BookEntry(entry, ui, actions, play)
                is DownloadEntry.Episode -> EpisodeEntry(entry.row, ui, actions, unmetered, play)
            }
        }
    }
}

@Composable
internal fun EpisodeEntry(
    row: DownloadRow,
    ui: DownloadsUi,
    actions: DownloadsActions,
    unmetered: Boolean,
    play: (List<PlayableItem>, Int) -> Unit,
) {
    val percent = percentFor(ui, row)
    val waiting = ui.waitingForNetwork
    val wifi = unmetered
    // stall is true only while this item's id is in ui.wifiWait.
    val stall = row.item.id in ui.wifiWait
    val label = downloadLabelKey(row, percent, waiting, wifi, stall)
    // Only the progress label takes an argument, and a null percent shows as 0.
    val state =
        if (label == OcStr.downloads_progress) ocString(label, (percent ?: 0).toString()) else ocString(label)
    val item = row.item
    // The marker line appears only for automatic downloads. listOfNotNull then drops a missing
    // subtitle or marker, so no blank lines are shown.
    val marker = if (row.origin == DownloadOrigin.AUTO) ocString(OcStr.auto_downloads_marker) else null

    EntryShell(
        title = item.title,
        lines = listOfNotNull(item.subtitle, state, marker),
        artwork = item.artwork,
        onPlay = { play(listOf(item), 0) },
    ) {
        // Retry appears only when downloadAction picks it, but Remove is always offered.
        if (downloadAction(row) == DownloadAction.RETRY) {
            EntryAction(ocString(OcStr.downloads_retry)) { actions.retry(item.id) }
        }
        EntryAction(ocString(OcStr.downloads_remove)) { actions.remove(listOf(item.id)) }
    }
}

@Composable
internal fun BookEntry(
    entry: DownloadEntry.Book,
    ui: DownloadsUi,
    actions: DownloadsActions,
    play: (List<PlayableItem>, Int) -> Unit,
) {
    val summary = entry.summary
    val label = bookDownloadLabelKey(summary, summary.total, ui.waitingForNetwork)
    // Only the book progress label takes the done and total counts, for example "3" and "10".
    val state = if (label == OcStr.downloads_book_progress) {
        ocString(label, summary.done.toString(), summary.total.toString())
    } else {
        ocString(label)
    }

    EntryShell(
        title = entry.title,
        lines = listOf(ocString(OcStr.downloads_chapters, summary.total.toString()), state),
        artwork = entry.artwork,
        onPlay = { play(entry.playList(), 0) },
    ) {
        // Retry shows only when at least one chapter failed. Tapping it retries each failed
        // chapter with its own call and leaves the other chapters alone.
        if (summary.failed > 0) {
            EntryAction(ocString(OcStr.downloads_retry)) {
                entry.rows.filter { it.state == DownloadState.FAILED }
                    .forEach { actions.retry(it.item.id) }
            }
        }
        // Removing a book sends every chapter id in a single remove call, whatever state each
        // chapter is in.
        EntryAction(ocString(OcStr.downloads_remove_book)) {
            actions.remove(entry.rows.map { it.item.id })
        }
    }
}

// A tappable artwork-and-text row that plays the entry, with a row of text
// actions beneath it.
@Composable
private fun EntryShell(
    title: String,
    lines: List<String>,
    artwork: String?,
    onPlay: () -> Unit,
    actions: @Composable () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = OcDimens.screenPadding, vertical = OcDimens.rowPadding),
    ) {
        // The whole top row is one tap target labelled with the title, and it is at least as tall
        // as the artwork.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = OcDimens.rowArtwork)
                .ocClickable(title, Role.Button, onPlay),
            horizontalArrangement = Arrangement.spacedBy(OcDimens.gap),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            OcArtworkTile(artwork, title)
            // weight(1f) gives the text column all the width left over after the artwork.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = title,
                    color = colors.onBackground,
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // Each extra line is capped at two lines and ends in an ellipsis, like the title.
                for (line in lines) {
                    Text(
                        text = line,
                        color = colors.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(OcDimens.gap),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The caller's action composables are placed in this Row, so its EntryAction items are
            // spaced by the gap.
            actions()
        }
    }
}

/** A tappable text action in the shell's action row. */
@Composable
private fun EntryAction(label: String, onClick: () -> Unit) {
    // Padding comes after ocClickable in the modifier chain, so the padded area is part of the tap
    // target.
    Text(
        text = label,
        modifier = Modifier
            .ocClickable(label, Role.Button, onClick)
            .padding(vertical = OcDimens.smallGap),
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.labelLarge,
    )
}

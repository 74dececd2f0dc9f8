/*
 * Serves as the per-index content callback of a lazy list of downloads entries, drawing an episode
 * row or a book row for the entry found at that index.
 */
package com.talsatix.app.download

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.talsatix.shared.player.PlayableItem

/** Renders the downloads entry at a list index as an episode or a book row. */
private class DownloadsItemContent(
    private val items: List<DownloadEntry>,
    private val ui: DownloadsUi,
    private val actions: DownloadsActions,
    private val unmetered: Boolean,
    private val play: (List<PlayableItem>, Int) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within the list given at construction; only episode rows get the
        // unmetered flag, and books receive the whole entry rather than a row.
        when (val entry = items[index]) {
            is DownloadEntry.Episode -> EpisodeEntry(
                row = entry.row,
                ui = ui,
                actions = actions,
                unmetered = unmetered,
                play = play,
            )
            is DownloadEntry.Book -> BookEntry(
                entry = entry,
                ui = ui,
                actions = actions,
                play = play,
            )
        }
    }
}

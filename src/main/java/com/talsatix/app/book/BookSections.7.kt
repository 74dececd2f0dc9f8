package com.talsatix.app.book

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.stateDescription
import com.talsatix.app.ui.GenreChip
import com.talsatix.shared.catalog.BookGenre
import com.talsatix.shared.player.QueueWhere

private fun headingSemantics(semantics: SemanticsPropertyReceiver) {
    semantics.heading()
}

@Composable
private fun FlowRowScope.genreChips(genres: List<BookGenre>) {
    // Chips follow list order; an empty list adds none.
    for (genre in genres) {
        GenreChip(genre.name)
    }
}

// Empty block for clearAndSetSemantics: the progress line exposes no semantics of its own.
private fun clearSemantics(semantics: SemanticsPropertyReceiver) {
}

private fun chaptersHeadingSemantics(semantics: SemanticsPropertyReceiver) {
    semantics.heading()
}

/**
 * Only the row's index reaches the queue; where picks the queue position.
 */
private fun queueChapterSelection(actions: BookActions, row: ChapterRow, where: QueueWhere) {
    actions.queueChapter(row.index, where)
}

/**
 * Marks the playing chapter as selected and has screen readers announce nowLabel as its state;
 * chapterLineSemantics sets the same two properties.
 */
private fun currentChapterSemantics(nowLabel: String, semantics: SemanticsPropertyReceiver) {
    semantics.selected = true
    semantics.stateDescription = nowLabel
}

private fun chapterLineSemantics(nowLabel: String, semantics: SemanticsPropertyReceiver) {
    semantics.selected = true
    semantics.stateDescription = nowLabel
}

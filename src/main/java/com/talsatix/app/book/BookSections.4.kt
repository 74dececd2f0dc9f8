package com.talsatix.app.book

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.ui.LocalDetailSlots
import com.talsatix.shared.book.BookResume
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/**
 * Chapter list of the book page: a heading row with the chapter count, then
 * one row per chapter on a rounded card, separated by hairline dividers. The
 * chapter matching [resume] is marked current and gets its resume position in
 * seconds; each row shows its download state when download slots are present.
 */
@Composable
fun BookChapters(
    rows: List<ChapterRow>,
    actions: BookActions,
    itemIds: List<String> = emptyList(),
    resume: BookResume? = null,
    bookTitle: String? = null,
    bookCover: String? = null,
) {
    val colors = MaterialTheme.colorScheme
    // Without download slots this is null, and every row gets a null download state.
    val downloads = LocalDetailSlots.current.downloads
    Column(
        verticalArrangement = Arrangement.spacedBy(OcDimens.gap),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.fillMaxWidth().padding(horizontal = OcDimens.screenPadding),
        ) {
            Text(
                ocString(OcStr.book_chapters),
                style = MaterialTheme.typography.titleLarge,
                color = colors.onBackground,
                modifier = Modifier.weight(1f).semantics { heading() },
            )
            Text(
                "${rows.size}",
                style = MaterialTheme.typography.bodyMedium,
                color = colors.onSurfaceVariant,
            )
        }
        // Padding comes before clip and background, so the rounded card is inset from the screen
        // edges.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = OcDimens.screenPadding)
                .clip(RoundedCornerShape(OcDimens.cardCorner))
                .background(colors.surfaceContainer),
        ) {
            rows.forEachIndexed { index, row ->
                if (index > 0) {
                    // Dividers go only between rows, so n rows get n − 1 hairlines.
                    Box(
                        Modifier.fillMaxWidth().height(OcDimens.stationHairline)
                            .background(colors.outlineVariant),
                    )
                }
                // Matching uses row.index, so rows need not start at zero or be contiguous. With
                // no resume, no row is current.
                val isCurrent = resume != null && resume.chapterIndex == row.index
                // Integer division truncates the position to whole seconds, so 61,500 ms shows as
                // 61 s. Rows that are not current get null.
                val rowPos = if (isCurrent && resume != null) resume.positionMs / 1000L else null
                // Download ids are looked up by the chapter's own index, not its list position. An
                // empty or short itemIds list yields a null id for that row.
                BookChapterRow(
                    row = row,
                    isCurrent = isCurrent,
                    positionSec = rowPos,
                    onPlay = { actions.playChapter(row.index) },
                    onQueue = { actions.onEpisodeQueue(row, it) },
                    downloadState = downloads?.stateText(itemIds.getOrNull(row.index)),
                    bookTitle = bookTitle,
                    bookCover = bookCover,
                )
            }
        }
    }
}

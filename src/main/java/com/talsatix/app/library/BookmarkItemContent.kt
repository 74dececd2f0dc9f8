package com.talsatix.app.library

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.talsatix.app.player.JumpBack
import com.talsatix.shared.library.Bookmark
import com.talsatix.shared.library.BookmarkRow
import com.talsatix.shared.player.PlaybackPort

class BookmarkItemContent(
  private val items: List<BookmarkRow>,
  private val playback: PlaybackPort?,
  private val saved: SavedController,
  private val jumpBack: JumpBack,
  private val schedule: (Long, () -> Unit) -> Unit,
  private val edit: (Bookmark) -> Unit,
) {
  @Composable
  @Suppress("unused", "UNUSED_PARAMETER")
  operator fun invoke(scope: LazyItemScope, index: Int) {
    val b = items[index]
    val row = b
    // Edit and delete act on the bookmark alone; resume also passes its item.
    BookmarkLibraryRow(
      row = row,
      onResume = {
        if (playback != null) {
          // Resuming needs a playback port; with none, the tap does nothing.
          playBookmark(saved, jumpBack, playback, row.item, row.bookmark, schedule)
        }
      },
      onEdit = {
        edit(row.bookmark)
      },
      onDelete = {
        saved.removeBookmark(row.bookmark.id)
      },
    )
  }
}

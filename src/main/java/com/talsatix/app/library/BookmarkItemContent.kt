/*
 * Shows one saved bookmark as a library row and wires its actions: play forwards to playBookmark,
 * edit hands the bookmark to the caller, and remove deletes it by id through the saved controller.
 */
package com.talsatix.app.library

import androidx.compose.runtime.Composable
import com.talsatix.app.player.JumpBack
import com.talsatix.shared.library.Bookmark
import com.talsatix.shared.library.BookmarkRow
import com.talsatix.shared.player.PlaybackPort

/** One saved bookmark: a tap plays it, its menu edits the note or removes it. */
@Composable
internal fun SavedBookmarkItem(
  b: BookmarkRow,
  playback: PlaybackPort?,
  saved: SavedController,
  jumpBack: JumpBack,
  schedule: (Long, () -> Unit) -> Unit,
  edit: (Bookmark) -> Unit,
) {
  run {
    val row = b
    BookmarkLibraryRow(
      row = row,
      onPlay = {
        if (playback != null) {
          // Reached only when a playback port exists; otherwise tapping the row does nothing.
          playBookmark(saved, jumpBack, playback, row.item, row.bookmark, schedule)
        }
      },
      onEdit = {
        edit(row.bookmark)
      },
      onRemove = {
        saved.removeBookmark(row.bookmark.id)
      },
    )
  }
}

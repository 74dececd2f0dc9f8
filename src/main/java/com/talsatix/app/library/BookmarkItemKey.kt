/*
 * Turns a per-row key function into an index lookup over one bookmark list.
 */
package com.talsatix.app.library

import com.talsatix.shared.library.BookmarkRow

class BookmarkItemKey(
  private val key: (BookmarkRow) -> Any,
  private val items: List<BookmarkRow>,
) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(items[index])
}

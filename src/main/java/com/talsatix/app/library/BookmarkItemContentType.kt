/*
 * Maps list indexes to content types by applying the content-type function to each bookmark row.
 */
package com.talsatix.app.library

import com.talsatix.shared.library.BookmarkRow

class BookmarkItemContentType(
  private val contentType: (BookmarkRow) -> Any?,
  private val items: List<BookmarkRow>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}

/*
 * Maps list indexes to content types by applying the content-type function to each saved episode.
 */
package com.talsatix.app.library

import com.talsatix.shared.library.SavedEpisode

class EpisodeItemContentType(
  private val contentType: (SavedEpisode) -> Any?,
  private val items: List<SavedEpisode>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}

/*
 * Turns a per-episode key function into an index lookup over one list.
 */
package com.talsatix.app.library

import com.talsatix.shared.library.SavedEpisode

class EpisodeItemKey(
  private val key: (SavedEpisode) -> Any,
  private val items: List<SavedEpisode>,
) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(items[index])
}

package com.talsatix.app.library

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.talsatix.app.show.EpisodeLead
import com.talsatix.app.show.EpisodeRow
import com.talsatix.app.show.ShowActions
import com.talsatix.shared.catalog.isCatalogSlug
import com.talsatix.shared.library.SavedEpisode
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.show.EpisodeState

class EpisodeItemContent(
  private val items: List<SavedEpisode>,
  private val push: (Screen) -> Unit,
  private val states: Map<String, EpisodeState>,
  private val actions: ShowActions,
) {
  @Composable
  @Suppress("unused", "UNUSED_PARAMETER")
  operator fun invoke(scope: LazyItemScope, index: Int) {
    val s = items[index]
    // Null when the item has no ref, so the lead's tap then opens nothing.
    val slug = s.item.ref?.podcastSlug
    val artwork = s.item.artwork
    // Prefers the show title, then the item subtitle, else an empty string.
    val show = s.showTitle ?: s.item.subtitle ?: ""
    val lead =
      EpisodeLead(
        artwork,
        show,
        {
          // Only catalog slugs have a show page to open.
          if (slug != null && isCatalogSlug(slug)) push(Screen.Show(slug))
        },
      )
    EpisodeRow(
      s.catalogOf(),
      states[s.item.id] ?: EpisodeState.Unplayed,
      false,
      actions,
      lead,
    )
  }
}

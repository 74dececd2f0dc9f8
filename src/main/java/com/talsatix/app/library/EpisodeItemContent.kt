package com.talsatix.app.library

import androidx.compose.runtime.Composable
import com.talsatix.app.show.EpisodeLead
import com.talsatix.app.show.EpisodeRow
import com.talsatix.app.show.ShowActions
import com.talsatix.shared.catalog.isCatalogSlug
import com.talsatix.shared.library.SavedEpisode
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.show.EpisodeState

/** One saved episode: its row, led by the show's artwork and title. */
@Composable
internal fun SavedEpisodeItem(
  s: SavedEpisode,
  push: (Screen) -> Unit,
  states: Map<String, EpisodeState>,
  actions: ShowActions,
) {
  run {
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
      catalogOf(s),
      states[s.item.id] ?: EpisodeState.Unplayed,
      false,
      actions,
      lead,
    )
  }
}

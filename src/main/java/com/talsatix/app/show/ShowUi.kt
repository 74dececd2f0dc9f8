package com.talsatix.app.show

import com.talsatix.shared.catalog.CatalogEpisode
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.show.EpisodeState
import com.talsatix.shared.show.ShowListRow
import com.talsatix.shared.show.ShowPage
import com.talsatix.shared.show.ShowSection

/** State model for the podcast screen: the rendered state, loaded page, load-more progress and
 *  per-episode progress (`states`). */
data class ShowUi(
    val state: ShowState = ShowState.LOADING,
    val page: ShowPage? = null,
    val episodes: List<CatalogEpisode> = emptyList(),
    val sections: List<ShowSection> = emptyList(),
    val rows: List<ShowListRow> = emptyList(),
    val playable: PlayableItem? = null,
    val more: MoreState = MoreState.IDLE,
    /** episodeId → episode state. */
    val states: Map<String, EpisodeState> = emptyMap(),
)

/*
 * Snapshot of an episode screen; it defaults to ShowState.LOADING, with record, playable and notes
 * all null.
 */
package com.talsatix.app.show

import com.talsatix.shared.catalog.Notes
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.show.EpisodeRecord

data class EpisodeUi(
    val state: ShowState = ShowState.LOADING,
    val record: EpisodeRecord? = null,
    val playable: PlayableItem? = null,
    val notes: Notes? = null,
)

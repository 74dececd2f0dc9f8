package com.talsatix.app.home

import com.talsatix.shared.catalog.MediaFilter
import com.talsatix.shared.catalog.PlayAction
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.sync.Reachability

/**
 * The Home model contract the shell hosts: the state, the reachability arrival, and the
 * four actions.
 */
interface HomeModel {
    val state: HomeUi

    fun onReachability(reachability: Reachability)

    fun setMedia(next: MediaFilter)

    fun setWave(next: String)

    fun retry()

    /**
     * The caller supplies the player; it receives the resolved items and the index to start from.
     */
    fun play(
        action: PlayAction,
        from: String,
        player: (items: List<PlayableItem>, index: Int) -> Unit,
    )
}

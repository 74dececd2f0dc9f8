package com.talsatix.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.talsatix.shared.player.PlayableItem

/**
 * The one download seam a screen depends on; how downloads travel is the host's concern.
 *
 * Every read is composable: they observe whatever source the host wants, that is the host's call.
 */
interface DownloadSlots {
    /** The episode's transfer in words when one is worth showing, null when there is nothing to say. */
    @Composable fun stateText(episodeId: String?): String?

    /** The overflow's download row for one episode; null hides the row. */
    @Composable fun entry(episodeId: String?): DownloadEntry?

    /** The ids of the episodes the host counts as downloaded. */
    @Composable fun doneIds(): Set<String>

    /** The download control that fits the host, in the episode lists. */
    @Composable
    fun Button(episode: PlayableItem, done: Boolean, modifier: Modifier)

    /** The book download button that fits the host. */
    @Composable
    fun BookButton(episodes: List<PlayableItem>, modifier: Modifier)

    /** The book's download status, shown where [BookButton] stands. */
    @Composable
    fun BookStatus(episodes: List<PlayableItem>, modifier: Modifier)

    /** The subscription control, toggle-shaped. */
    @Composable
    fun ShowSwitch(showId: String, seen: String)

    /** Toggles the download of [item]. */
    fun toggle(item: PlayableItem)
}

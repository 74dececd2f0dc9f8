package com.talsatix.app.ui

import androidx.compose.runtime.Composable

import com.talsatix.shared.player.EnqueueResult
import com.talsatix.shared.player.QueueWhere
import com.talsatix.ui.strings.OcStr

/**
 * Host-supplied pieces that detail screens plug in. [NoDetailSlots] is the default when nothing
 * is plugged in.
 */
interface DetailSlots {
    /**
     * Takes the item's title and its share URL. Null where the host offers no share action.
     */
    val share: ((title: String, url: String) -> Unit)?

    /** True where Copy is worth offering beside share. */
    val shareCopies: Boolean get() = false

    /**
     * Null where the host has no downloads; then there are no download reads or controls to call.
     */
    val downloads: DownloadSlots?

    /** The note under the transcript action; null draws nothing. */
    fun transcriptNote(episodeId: String): (@Composable () -> Unit)? = null

    /** Follows or unfollows a podcast. */
    fun onFollow(podcastId: String, slug: String, on: Boolean)

    /** Shows transient feedback for a quick player action. */
    fun say(k: OcStr)

    /** Where a Play-next or Queue action landed, so the feedback can say so. */
    fun enqueued(result: EnqueueResult, where: QueueWhere)

    /** The podcast settings control; null where the host has none. */
    val showSettings: (@Composable (showId: String, title: String, male: Boolean, onOpen: () -> Unit) -> Unit)?
}

package com.talsatix.app.download

import com.talsatix.shared.download.DownloadAdd
import com.talsatix.shared.net.BackgroundNet
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.store.AccountId

/** The platform side of auto-download: network state, free space, the player and the download queue. **/
interface AutoSink {
    /**
     * Null means no callbacks are delivered.
     */
    var autoListener: AutoListener?

    val unmetered: Boolean
    /**
     * The default does nothing, so sinks without a network mode need not override it.
     */
    fun setNetMode(mode: BackgroundNet) {}

    /** The device's free space. */
    fun freeBytes(): Long

    /** The now-playing id, or `null`. */
    fun playing(): String?

    /** Download one picked item and report the result. */
    fun addAuto(item: PlayableItem, onResult: (DownloadAdd) -> Unit)

    /** Remove the given rows. */
    fun removeAuto(rows: List<Pair<AccountId, String>>)

    /**
     * Applies a new byte cap for auto downloads.
     */
    fun setCap(bytes: Long)

    /** Register or deregister the network watch. */
    fun watchNetwork(keep: Boolean)
}

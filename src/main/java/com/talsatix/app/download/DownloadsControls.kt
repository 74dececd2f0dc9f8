package com.talsatix.app.download

import com.talsatix.shared.download.DownloadAdd
import com.talsatix.shared.download.StartDecision
import com.talsatix.shared.player.PlayableItem
import com.talsatix.ui.strings.OcStr

/** Manual download intents. */
interface DownloadsControls : DownloadsActions {
    // Adds one item and reports the outcome to [onResult].
    fun addManual(
        item: PlayableItem,
        onResult: (DownloadAdd) -> Unit,
    )

    // The start decision a manual add would face.
    fun manualDecision(): StartDecision

    /**
     * Unlike addManual, this takes several items and reports no outcome.
     */
    fun addManualWifi(items: List<PlayableItem>)

    /**
     * The whole item list is passed at once, with no result reported.
     */
    fun addBook(items: List<PlayableItem>)

    /** Whether there is room to download a book. */
    fun hasRoomForBook(): Boolean

    /** In-context announcement. */
    fun say(key: OcStr)
}

// The callback types the frame hands to the player and to the seek hook.
package com.talsatix.app.ui

import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.store.PositionKey

/** Called by the player with the current item (null when nothing is loaded) and whether it plays. */
typealias OnPlayer = (PlayableItem?, Boolean) -> Unit

/**
 * Asks the frame to seek the item at [PositionKey] (with its stream id, if any) to a position in
 * ms; true when it was handled.
 */
typealias OnSeek = (PositionKey, String?, Long) -> Boolean

package com.talsatix.app.ui

import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.QueueWhere

// Opens the item menu for a request and queues items from it.
interface ItemMenuOpener {
    /**
     * Only queue, not open, is handed to the sheet by ItemMenuHost.
     */
    fun open(request: ItemMenuRequest)

    // Queue an item at the given position.
    fun queue(item: PlayableItem, where: QueueWhere)
}

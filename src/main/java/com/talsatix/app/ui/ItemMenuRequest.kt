package com.talsatix.app.ui

import com.talsatix.shared.player.ItemActionId
import com.talsatix.shared.player.ItemTarget
import com.talsatix.shared.player.itemActions

// What the item sheet shows: the target, its library membership, extra rows
// and optional artwork and subtitle.
class ItemMenuRequest(
    val target: ItemTarget,
    val member: ItemMember? = null,
    val extraRows: List<ItemExtraRow> = emptyList(),
    val artwork: String? = null,
    val subtitle: String? = null,
) {
    // True when the target is playable and offers a PLAY_NEXT action.
    val queueable: Boolean get() = target.playable != null &&
        itemActions(
            target,
            /* connected = */
            true,
            /* inCloudAgentSet = */
            emptySet(),
        ).any { it.id == ItemActionId.PLAY_NEXT }
}

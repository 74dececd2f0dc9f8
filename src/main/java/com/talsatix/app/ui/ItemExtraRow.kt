package com.talsatix.app.ui

import com.talsatix.shared.player.ItemActionId

// Extra row shown in the item sheet; onClick runs when the row is tapped.
class ItemExtraRow(
    val id: ItemActionId,
    val label: String,
    val reasonText: String? = null,
    val onClick: () -> Unit,
)

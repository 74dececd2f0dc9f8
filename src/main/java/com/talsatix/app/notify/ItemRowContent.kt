package com.talsatix.app.notify

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.talsatix.app.link.LinkInbox
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.notify.InboxItem
import com.talsatix.shared.notify.inboxTarget
import com.talsatix.ui.platform.SiteOpener

/**
 * Per-item content composable for the inbox LazyColumn.
 * Takes the [InboxItem] at the given index of `items` and renders it as an inbox row.
 */
internal class ItemRowContent(
    private val items: List<Any>,
    private val inbox: InboxController,
    private val opener: SiteOpener,
    private val links: LinkInbox,
    private val push: (Screen) -> Unit,
    private val menuForDelegate: MutableState<InboxItem?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws ClassCastException if the element at index is not an InboxItem.
        val item = items[index] as InboxItem
        // Keys list every captured value so a new item rebuilds the callback; the item is marked
        // read before navigation starts.
        val onOpen = remember(inbox, item, opener, links, push) {
            { inbox.markRead(item.id); open(inboxTarget(item.actionUrl), opener, links, push, inbox) }
        }
        // Opens the item menu for this row.
        val onMenu = remember(item) { { menuForDelegate.value = item } }
        // The remembered callbacks keep the same lambda instances across recompositions of this
        // row.
        InboxRow(
            item = item,
            onOpen = onOpen,
            onMenu = onMenu,
        )
    }
}

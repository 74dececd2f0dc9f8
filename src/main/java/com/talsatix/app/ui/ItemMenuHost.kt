package com.talsatix.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.talsatix.app.store.LibraryController
import com.talsatix.shared.store.LibraryList

// Hosts the ItemActionSheet; Sheet renders it while a request is open.
class ItemMenuHost(
    private val state: MutableState<ItemMenuRequest?>,
    val opener: ItemMenuOpener,
    private val library: LibraryController?,
    private val slots: DetailSlots,
) {
    val open: Boolean get() = state.value != null

    @Composable
    fun Sheet() {
        // With no open request nothing is drawn; onDismiss clears the state, so the sheet
        // disappears on the next recomposition.
        val req = state.value ?: return
        // These signed-in and queued-id values match the ones ItemMenuRequest.queueable assumes.
        ItemActionSheet(
            request = req,
            signedIn = true,
            queuedIds = emptySet(),
            shareable = slots.share != null,
            onQueue = opener::queue,
            onMember = { member, saved ->
                library?.toggle(member.list, member.record, member.slug, saved)
                // Subscriptions are also reported to the follow slot.
                if (member.list == LibraryList.SUBSCRIPTION) member.slug?.let {
                    // Runs even when library is null. A subscription without a slug is not
                    // reported.
                    slots.onFollow(member.record.id, it, saved)
                }
            },
            onShare = { t, url -> slots.share?.invoke(t, url) },
            onDismiss = { state.value = null },
        )
    }
}

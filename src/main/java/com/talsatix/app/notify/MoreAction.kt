package com.talsatix.app.notify

/** Loads more inbox items. */
internal class MoreAction(
    private val inbox: InboxController,
) : () -> Unit {
    /**
     * Each invocation forwards once to the controller's load of more items.
     */
    override fun invoke() = inbox.more()
}

package com.talsatix.app.notify

/** Marks every inbox item as read. */
internal class MarkAllReadAction(
    private val inbox: InboxController,
) : () -> Unit {
    /**
     * Forwards straight to the controller on every call and keeps no state here.
     */
    override fun invoke() = inbox.markAllRead()
}

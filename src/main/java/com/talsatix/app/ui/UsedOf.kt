package com.talsatix.app.ui

import com.talsatix.app.link.LinkInbox

/** Calls [LinkInbox.used] on the inbox. */
fun usedOf(inbox: LinkInbox) = inbox.used()

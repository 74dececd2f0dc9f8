package com.talsatix.app.ui

import com.talsatix.app.link.LinkInbox

/** The inbox's start value for the two keys ([LinkInbox.startFor]). */
fun startForOf(inbox: LinkInbox, p: String, e: String): Long? = inbox.startFor(p, e)

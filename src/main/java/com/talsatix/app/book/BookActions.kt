package com.talsatix.app.book

import com.talsatix.app.ui.MemberControl
import com.talsatix.shared.player.QueueWhere

/**
 * The actions for an open book: play its hero, play or queue a chapter, open
 * a site path, and an optional membership control.
 */
class BookActions(
    val playHero: () -> Unit,
    val playChapter: (Int) -> Unit,
    val queueChapter: (Int, QueueWhere) -> Unit,
    val openSite: (String) -> Unit,
    /** Membership control for the open book, if any. */
    val member: MemberControl? = null,
)

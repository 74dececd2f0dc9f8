package com.talsatix.app.ui

import com.talsatix.shared.nav.Tab

/**
 * What pressing a tab does, given where you are: select a tab you are not on, pop your position
 * when you are already on it with a stack, otherwise go to its top.
 */
fun tabTap(current: Tab, tapped: Tab, depth: Int): TabTap = when {
    // Another tab is always selected, whatever the depth.
    tapped != current -> TabTap.SELECT
    // Depth 3 on the current tab pops, while depth 1 or 0 has nothing to pop and gives TOP.
    depth > 1 -> TabTap.POP
    else -> TabTap.TOP
}

/** Now Playing is an overlay, not a tab: a tab press leaves it when it is open. */
fun tabTapLeavesNowPlaying(npOpen: Boolean): Boolean = npOpen

/**
 * The keys in `old` that are gone from `new`. Pure, so the rule is tested on its own.
 */
fun droppedKeys(old: Set<String>, new: Set<String>): Set<String> = old - new

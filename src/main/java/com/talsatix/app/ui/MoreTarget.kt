package com.talsatix.app.ui

import com.talsatix.shared.nav.Screen
import com.talsatix.shared.nav.Tab

/** Where a Menu row opens. */
sealed interface MoreTarget {
    data class Native(val screen: Screen) : MoreTarget
    /**
     * TabRoot names a tab rather than a screen; the "you" and "search" tiles use it.
     */
    data class TabRoot(val tab: Tab) : MoreTarget
    /**
     * A site path. The path is a catalog value, not UI copy, so it is not an OcStr.
     */
    data class Site(val path: String) : MoreTarget
    /**
     * A page path (e.g. a legal/policy page), kept apart from [Site].
     */
    data class Page(val path: String) : MoreTarget
}

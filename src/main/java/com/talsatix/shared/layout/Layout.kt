/*
 * Window-size layout rules: the layout class of a window, the frame chrome each class gets, and
 * when a detail screen shows its list and detail side by side.
 */
package com.talsatix.shared.layout

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** The window's size class. */
enum class LayoutClass {
    /** A phone held upright: narrower than 600dp. */
    COMPACT,

    /** A short window (a phone on its side): under 480dp tall, whatever its width. */
    COMPACT_HEIGHT,

    /** 600dp to 840dp wide. */
    MEDIUM,

    /** 840dp wide and more. */
    EXPANDED,
}

/** The class of a [widthDp] by [heightDp] window; a short window wins over its width. */
fun layoutClass(widthDp: Float, heightDp: Float): LayoutClass = when {
    heightDp < 480f -> LayoutClass.COMPACT_HEIGHT
    widthDp < 600f -> LayoutClass.COMPACT
    widthDp < 840f -> LayoutClass.MEDIUM
    else -> LayoutClass.EXPANDED
}

/** A detail screen [maxWidth] wide shows its list and its detail side by side from 840dp. */
fun listDetail(maxWidth: Dp): Boolean = maxWidth >= 840.dp

/** How the frame navigates between tabs. */
enum class NavChrome { TAB_BAR, RAIL }

/** How the player shows: the mini bar, or Now Playing over the frame (full or wide). */
enum class PlayerChrome { BAR, NOW_FULL, NOW_WIDE }

/** The frame's chrome for one layout. */
data class FrameChrome(val nav: NavChrome, val player: PlayerChrome) {
    companion object {
        /**
         * Compact windows get the tab bar and the mini bar (Now Playing slides up over them);
         * other windows a rail, with Now Playing over the frame while open: wide on an
         * expanded window, full on the others.
         */
        fun of(cls: LayoutClass, nowOpen: Boolean): FrameChrome = when {
            cls == LayoutClass.COMPACT -> FrameChrome(NavChrome.TAB_BAR, PlayerChrome.BAR)
            !nowOpen -> FrameChrome(NavChrome.RAIL, PlayerChrome.BAR)
            cls == LayoutClass.EXPANDED -> FrameChrome(NavChrome.RAIL, PlayerChrome.NOW_WIDE)
            else -> FrameChrome(NavChrome.RAIL, PlayerChrome.NOW_FULL)
        }
    }
}

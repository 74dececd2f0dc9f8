/*
 * Tests FrameNav as plain objects with no composition: tab taps that select, pop or tick a
 * scroll-to-top signal, pushes that are refused for some screens, and back, which drops an entry's
 * title from the titles map.
 */
package com.talsatix.app.ui

import com.talsatix.shared.nav.NavState
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.nav.Tab
import com.talsatix.shared.station.StationHint
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class FrameNavTest {
    @Test
    fun aTabTapSelectsThenPopsThenScrollsToTop() {
        // The initial state is one root entry, depth 1, as the last test also shows after its
        // refused pushes.
        val frame = FrameNav(NavState.initial())
        frame.tap(Tab.SEARCH)
        assertEquals(Screen.Root(Tab.SEARCH), frame.nav.current)
        frame.push(Screen.Charts)
        frame.push(Screen.Genres)
        // Re-tapping the tab with a stack returns to its root.
        frame.tap(Tab.SEARCH)
        // The re-tap pops both pushed screens, leaving only the tab's root.
        assertEquals(1, frame.nav.depth)
        // At the root, a re-tap navigates nowhere and ticks the tab's top signal instead.
        val before = frame.nav
        frame.tap(Tab.SEARCH)
        assertEquals(before, frame.nav)
        // The tick is 1 because only the third tap ticked: the first selected the tab and the
        // second popped its stack.
        assertEquals(1, frame.tops.getValue(Tab.SEARCH).tick)
    }

    @Test
    fun backPopsWithinTheTabAndFallsThroughAtItsRootReleasingDroppedEntries() {
        val frame = FrameNav(NavState.initial())
        frame.push(Screen.Charts)
        // The pushed Charts entry's key is what the titles map is keyed by.
        val key = frame.nav.currentKey
        frame.titles[key] = "Charts"
        assertTrue(frame.back())
        // The popped entry's title goes with it.
        assertNull(frame.titles[key])
        assertFalse(frame.canGoBack)
        // At the root, back returns false so the caller can fall through to its own handling.
        assertFalse(frame.back())
    }

    @Test
    fun stationsAndUpNextAreNeverPushed() {
        val frame = FrameNav(NavState.initial())
        // push reports a refused screen by returning false instead of adding an entry.
        assertFalse(frame.push(Screen.PlayStation("jazz", StationHint("Jazz", null))))
        assertFalse(frame.push(Screen.UpNext))
        assertEquals(1, frame.nav.depth)
    }
}

/*
 * Exercises NavState, where each Tab keeps its own screen stack and every call such as select,
 * push, back, openLink or openSection returns a state that the tests chain and then inspect
 * through current, depth and tab. The last test round-trips encode and decode, comparing the
 * states and the keys given to stack entries.
 */
package com.talsatix.shared.nav

import com.talsatix.shared.search.SearchTab
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test

class NavStateTest {
    private val show = Screen.Show("night-talk")
    private val episode = Screen.Episode("night-talk", "ep-1")

    @Test
    fun backPopsWithinTheTabAndFallsThroughAtItsRoot() {
        // A Genre is pushed on RADIO first so the test can later confirm that leaving and
        // returning keeps that stack.
        val radio = NavState.initial().select(Tab.RADIO).push(Screen.Genre("jazz"))
        val s = radio.select(Tab.WAVES).push(show).push(episode)
        // The WAVES root plus show and episode gives 3.
        assertEquals(3, s.depth)
        assertEquals(show, s.back()!!.current)
        // Two backs reach the WAVES root, and a third back at the root gives null so the caller
        // can let the press fall through.
        assertNull(s.back()!!.back()!!.back())
        // The other tab kept its own stack.
        assertEquals(Screen.Genre("jazz"), s.select(Tab.RADIO).current)
    }

    @Test
    fun selectingTheActiveTabPopsToItsRoot() {
        // The initial state is already on WAVES, so selecting WAVES pops to its root and equals a
        // fresh initial state.
        val s = NavState.initial().push(show).push(episode).select(Tab.WAVES)
        assertEquals(1, s.depth)
        assertEquals(Screen.Root(Tab.WAVES), s.current)
        assertEquals(NavState.initial(), s)
    }

    @Test
    fun pushingTheCurrentScreenAgainChangesNothing() {
        val s = NavState.initial().push(show)
        // assertSame rather than assertEquals: pushing a screen equal to the current one must hand
        // back the very same instance.
        assertSame(s, s.push(Screen.Show("night-talk")))
    }

    @Test
    fun linksReturnToAStackedScreenPushOthersAndOpenTabRoots() {
        val s = NavState.initial().push(show).push(episode)
        // show already sits at depth 2, so openLink returns to it; a Book is new and is pushed
        // onto the stack of 3, giving 4.
        assertEquals(2, s.openLink(show).depth)
        assertEquals(4, s.openLink(Screen.Book("b")).depth)
        val root = s.openLink(Screen.Root(Tab.SEARCH))
        assertEquals(Tab.SEARCH to 1, root.tab to root.depth)
        val section = s.openSection(SiteSection.Library)
        assertEquals(Tab.LIBRARY to 1, section.tab to section.depth)
    }

    @Test
    fun encodeDecodeRoundTripsAndBrokenInputGivesTheInitialState() {
        // The query holds quotes and a pipe, the Artist has a null field and the Page path has a
        // query and fragment, so the encoding must carry all of these intact.
        val s = NavState.initial().push(Screen.Results("a \"b\" | c", SearchTab.RADIO))
            .push(Screen.Artist("x", null)).push(Screen.Country("de", "Deutschland"))
            .select(Tab.YOU).push(Screen.Devices).push(Screen.Page("/help?x=1#y"))
        val back = NavState.decode(s.encode())
        assertEquals(s, back)
        assertEquals(s.entryKeys(), back.entryKeys())
        // An unreadable entry list decodes to the initial state rather than failing.
        assertEquals(NavState.initial(), NavState.decode(listOf("NOPE")))
        // A key minted after decoding does not clash with a restored one.
        assertEquals(s.entryKeys().size + 1, back.push(Screen.Charts).entryKeys().size)
    }
}

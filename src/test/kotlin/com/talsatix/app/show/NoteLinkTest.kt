// Links in show notes (J43): a site link with a screen of its own opens it in the app, other
// pages go to the browser, a plain http link is opened externally, anything else is left alone.
package com.talsatix.app.show

import com.talsatix.shared.nav.Screen
import com.talsatix.ui.platform.SiteOpener
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class NoteLinkTest {
    private val opened = mutableListOf<Pair<String, Boolean>>()
    private val pushed = mutableListOf<Screen>()
    private val site = object : SiteOpener {
        override fun open(path: String): Boolean { opened += path to false; return true }
        override fun openUrl(url: String, external: Boolean): Boolean { opened += url to external; return true }
    }

    @Test
    fun aNoteLinkOpensInTheAppTheBrowserOrNowhere() {
        openNoteLink(site, "/podcast/morning-brief", pushed::add)
        openNoteLink(site, "https://site.example/podcast/morning-brief/morning-brief-2", pushed::add)
        assertEquals(listOf(Screen.Show("morning-brief"), Screen.Episode("morning-brief", "morning-brief-2")), pushed)
        assertEquals(emptyList<Pair<String, Boolean>>(), opened)

        openNoteLink(site, "https://site.example/blog", pushed::add)
        openNoteLink(site, "https://elsewhere.example/read", pushed::add)
        openNoteLink(site, "http://elsewhere.example/old", pushed::add)
        openNoteLink(site, "javascript:alert(1)", pushed::add)
        assertEquals(
            listOf(
                "https://site.example/blog" to false,
                "https://elsewhere.example/read" to false,
                "http://elsewhere.example/old" to true,
            ),
            opened,
        )
        assertEquals(2, pushed.size)
    }
}

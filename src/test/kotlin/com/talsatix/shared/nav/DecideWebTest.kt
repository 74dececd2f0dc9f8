/*
 * Checks how decideWeb sorts a link into a native Screen, a site page to Load, a Browser hand-off
 * or Blocked, and how siteUrl adds the site locale to a path.
 */
package com.talsatix.shared.nav

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class DecideWebTest {
    @Test
    fun siteLinksOpenNativelyOrAsPagesOthersGoToTheBrowserAndInsecureOnesNowhere() {
        // The locale segment of a full site link is expected to be ignored when matching the
        // Episode screen.
        assertEquals(WebDecision.Native(Screen.Episode("p", "e")), decideWeb("$SITE_ORIGIN/de/podcast/p/e", true))
        assertEquals(WebDecision.Native(Screen.Book("b")), decideWeb("/audiobook/b", true))
        // When the second argument is false, the same path becomes a Load of the full site URL
        // instead of opening natively.
        assertEquals(WebDecision.Load("$SITE_ORIGIN/audiobook/b"), decideWeb("/audiobook/b", false))
        assertEquals(WebDecision.Load("$SITE_ORIGIN/pricing"), decideWeb("$SITE_ORIGIN/pricing", true))
        assertEquals(WebDecision.Browser("https://other.example/x"), decideWeb("https://other.example/x", true))
        // Only the scheme differs from the Browser case above: plain http to another host is
        // Blocked.
        assertEquals(WebDecision.Blocked, decideWeb("http://other.example/x", true))
        assertEquals(WebDecision.Blocked, decideWeb("javascript:alert(1)", true))
    }

    @Test
    fun siteUrlsCarryTheSiteLocale() {
        assertEquals("$SITE_ORIGIN/pt/terms", siteUrl("/terms", siteLocaleFor("pt-BR")))
        assertEquals("$SITE_ORIGIN/terms", siteUrl("/terms", siteLocaleFor("en")))
    }
}

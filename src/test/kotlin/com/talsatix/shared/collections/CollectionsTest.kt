/*
 * Checks the collection hub filter, which splits cards into featured and the rest and offers only
 * the filter types some card has, and the collection page parser, which gives each item a
 * navigation target or null.
 */
package com.talsatix.shared.collections

import com.talsatix.shared.nav.Screen
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class CollectionsTest {
    private fun card(id: String, type: String, featured: Boolean) =
        CollectionCard(id, id, id, type, 1, null, null, featured, null, null)

    @Test
    fun theHubFilterSplitsFeaturedAndOffersOnlyPresentTypes() {
        val cards = listOf(card("a", "radio", true), card("b", "podcast", false), card("c", "radio", false), card("d", "odd", false))
        // Under RADIO the odd type d still shows beside c, so 3 of 4 cards remain; only radio and
        // podcast appear as filters beside ALL.
        val radio = collectionHubView(cards, CollectionFilter.RADIO)
        assertEquals(listOf("a"), radio.featured.map { it.id })
        assertEquals(listOf("c", "d"), radio.rest.map { it.id })
        assertEquals(3, radio.shown)
        assertEquals(listOf(CollectionFilter.ALL, CollectionFilter.RADIO, CollectionFilter.PODCASTS), radio.types)
        assertEquals(4, collectionHubView(cards, CollectionFilter.ALL).shown)
    }

    @Test
    fun collectionPagesResolveItemTargetsAndRefuseBrokenBodies() {
        val body = """{"card": {"id": "c3", "slug": "listen", "name": "Listen"}, "items": [
            {"id": "1", "type": "episode", "name": "Ep", "slug": "ep-1", "podcastSlug": "show"},
            {"id": "2", "type": "station", "name": "Spree Jazz", "slug": "spree-jazz"},
            {"id": "3", "type": "episode", "name": "Lost", "slug": "ep-2"}]}"""
        val page = parseCollectionPage(body, "http://h")!!
        // An episode with a podcast slug opens its episode screen, a station opens by its slug,
        // and an episode with no podcast slug gets no target.
        assertEquals(Screen.Episode("show", "ep-1"), page.items[0].target)
        assertEquals("spree-jazz", (page.items[1].target as Screen.PlayStation).slug)
        assertNull(page.items[2].target)
        // A page with no card, and a hub body of JSON null, both parse to null.
        assertNull(parseCollectionPage("""{"items": []}""", "http://h"))
        assertNull(parseCollectionsHub("null", "http://h"))
    }
}

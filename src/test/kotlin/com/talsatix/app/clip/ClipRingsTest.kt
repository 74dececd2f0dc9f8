// Home clip rings: what this device has heard is kept by ClipSeenStore and the deck a ring opens
// puts the unheard clips first.
package com.talsatix.app.clip

import com.talsatix.app.ui.MemSettings
import com.talsatix.shared.catalog.ClipCard
import com.talsatix.shared.clip.homeDeck
import java.util.concurrent.Executor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ClipRingsTest {
    private val settings = MemSettings()
    private val direct = Executor { it.run() }

    private fun card(code: String) = ClipCard(code, "Clip $code", null, null, 30_000L, null)

    @Test
    fun heardClipsAreKeptAndGoBehindUnheardOnesInTheRingDeck() {
        ClipSeenStore(settings, direct, direct) {}.apply { load(); mark("b"); mark("a") }
        // A later launch reads what was heard.
        val seen = ClipSeenStore(settings, direct, direct) {}.apply { load() }.seen
        val cards = listOf(card("a"), card("b"), card("c"), card("d"))
        val deck = homeDeck(cards, seen, "b")
        assertEquals(listOf("c", "d", "a", "b"), deck.entries.map { it.code })
        assertEquals(3, deck.index)
    }
}

/*
 * Tests parseRadioGuide, which reads one day of a radio guide, keeps only the airings that belong
 * to that day in the given zone, and orders entries by their first kept airing. entry builds each
 * entry's JSON text.
 */
package com.talsatix.shared.radioguide

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import java.time.Instant

class RadioGuideTest {
    /**
     * Every entry shares one station; each pair becomes an airing with start and end text.
     */
    private fun entry(id: String, title: String, vararg airings: Pair<String, String>) = """{"id": "$id", "title": "$title",
        "station": {"slug": "spree-jazz", "name": "Spree Jazz"},
        "airings": [${airings.joinToString { (s, e) -> """{"start": "$s", "end": "$e"}""" }}]}"""

    @Test
    fun aDayKeepsOnlyItsOwnAiringsAndOrdersShowsByTheFirst() {
        // 2026-12-16 in Berlin runs from 2026-12-15T23:00Z to 2026-12-16T23:00Z.
        val body = """{"day": 1, "date": "2026-12-16", "zone": "Europe/Berlin", "entries": [
            ${entry("late", "Late", "2026-12-16T21:00:00Z" to "2026-12-16T22:00:00Z", "2026-12-17T21:00:00Z" to "2026-12-17T22:00:00Z")},
            ${entry("early", "Early", "2026-12-15T23:30:00Z" to "2026-12-16T00:30:00Z")},
            ${entry("yesterday", "Yesterday", "2026-12-15T22:30:00Z" to "2026-12-15T23:30:00Z")}]}"""
        val day = parseRadioGuide(body, "http://h", 1)!!
        // "yesterday" starts before the day begins and is dropped, while "early" starts inside it
        // and comes first.
        assertEquals(listOf("early", "late"), day.entries.map { it.id })
        // The second airing of "late" falls on the next day and is dropped.
        assertEquals(listOf(Instant.parse("2026-12-16T21:00:00Z").toEpochMilli()), day.entries[1].airings.map { it.startMs })
        // Asking for day 2 against a body for day 1 gives null.
        assertNull(parseRadioGuide(body, "http://h", 2))
        // An unknown zone id makes the page unreadable.
        assertNull(parseRadioGuide(body.replace("Europe/Berlin", "Nowhere/City"), "http://h", 1))
        assertNull(parseRadioGuide("{", "http://h", 1))
        // radioGuideRequest gives null for day 7.
        assertNull(radioGuideRequest(7, null))
    }
}

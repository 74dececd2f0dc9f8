/*
 * Tests of the plural-category rules, one group of counts per language family.
 */
package com.talsatix.ui.strings

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

class OcPluralsTest {
    /**
     * Maps every count to its category for one locale, so one assertion checks a whole row of
     * counts in order.
     */
    private fun cats(locale: String, vararg n: Int) = n.map { OcPlurals.category(locale, it) }

    @Test
    fun categoriesFollowEachLanguagesRule() {
        assertEquals(listOf("other", "one", "other", "one"), cats("en", 0, 1, 2, -1))
        // Unlike en above, fr puts 0 in "one" with 1, and a large round count such as 2,000,000 is
        // expected as "many".
        assertEquals(listOf("one", "one", "other", "many"), cats("fr", 0, 1, 2, 2_000_000))
        assertEquals(listOf("one", "one", "many"), cats("pt-BR", 0, 1, 1_000_000))
        assertEquals(listOf("other", "one", "many"), cats("es", 0, 1, 1_000_000))
        // ru goes by the last digits: 21 and 101 end in 1 and give "one", and 22 gives "few". The
        // teens 11 and 12 give "many", as does 25.
        assertEquals(listOf("one", "few", "many", "many", "many", "one"), cats("ru", 21, 22, 11, 12, 25, 101))
        // pl keeps "one" for 1 alone, so 21 is "many" while 22 and 104 are "few".
        assertEquals(listOf("one", "many", "few", "many", "few"), cats("pl", 1, 21, 22, 12, 104))
        assertEquals(
            listOf("zero", "one", "two", "few", "many", "other", "other"),
            cats("ar", 0, 1, 2, 103, 111, 100, 102),
        )
        assertEquals(listOf("other", "other"), cats("zh-CN", 1, 2))
        // The most negative Int must still get a category rather than throw, and here that
        // category is "other", even though -1 gives "one".
        assertEquals("other", OcPlurals.category("en", Int.MIN_VALUE))
        // An unknown language tag is rejected rather than given a default rule.
        assertThrows(IllegalArgumentException::class.java) { OcPlurals.category("xx", 1) }
    }
}

/*
 * Tests of the portable message formatter: sequential and indexed placeholders, the percent
 * escape, and the malformed patterns it refuses.
 */
package com.talsatix.ui.strings

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

class OcMessageFormatTest {
    private fun fmt(raw: String, vararg args: Any?) = OcMessageFormat.format(raw, args)

    @Test
    fun fillsPlaceholdersInOrderAndByIndex() {
        assertEquals("a 1 b", fmt("%s %d %s", "a", 1, "b"))
        // Indexed placeholders do not move the sequential counter.
        assertEquals("y x y", fmt("%2\$s %s %2\$s", "x", "y"))
        assertEquals("50% null", fmt("%d%% %s", 50, null))
        assertEquals("100% as is", fmt("100%% as is"))
        assertEquals("x", fmt("%s", "x", "unused"))
    }

    @Test
    fun refusesMalformedPatterns() {
        listOf("%x" to arrayOf<Any?>("a"), "%5s" to arrayOf("a"), "end %" to arrayOf("a"), "%s %s" to arrayOf("a"), "%3\$s" to arrayOf("a"))
            .forEach { (raw, args) -> assertThrows(IllegalArgumentException::class.java, { OcMessageFormat.format(raw, args) }, raw) }
    }
}

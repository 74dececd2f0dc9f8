/*
 * Tests of the catalog parser: its separators, comments and escapes, and that it reads the
 * shipped English catalog exactly as java.util.Properties does.
 */
package com.talsatix.ui.strings

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.util.Properties

class OcPropertiesTest {
    @Test
    fun parsesSeparatorsCommentsAndEscapes() {
        // Each line checks one rule. "#" and "!" start comments. "=", ":" or whitespace part key
        // from value, and only the first one splits ("d=x=y"). An escaped space stays inside the
        // key "e f".
        val text = listOf(
            "# comment",
            "! also a comment",
            "",
            "  a = one ",
            "b:two",
            "c three",
            "d=x=y",
            "e\\ f=g",
            "h=line\\nbreak\\u00e9\\\\",
            "i=first\\",
            "next=line",
            "a=again\r",
            "j",
        ).joinToString("\n")
        // "a" is defined twice and the later "again" wins, without its trailing carriage return. A
        // lone backslash at the end of "i" is expected to stay in the value rather than join the
        // next line. "j" with no separator maps to an empty value.
        assertEquals(
            mapOf(
                "a" to "again", "b" to "two", "c" to "three", "d" to "x=y", "e f" to "g",
                "h" to "line\nbreaké\\", "i" to "first\\", "next" to "line", "j" to "",
            ),
            OcProperties.parse(text),
        )
    }

    @Test
    fun readsTheEnglishCatalogAsJavaPropertiesDoes() {
        val bytes = checkNotNull(javaClass.getResourceAsStream("/strings/oc_strings_en.properties")).use { it.readBytes() }
        // The reader makes Properties decode UTF-8 too. Properties.load from a bare InputStream
        // would read ISO-8859-1 instead and differ on any non-ASCII text.
        val java = Properties().apply { load(bytes.inputStream().reader(Charsets.UTF_8)) }
        // Whole maps are compared, so any key that is extra, missing or unescaped differently in
        // either parser fails the test.
        assertEquals(java.stringPropertyNames().associateWith { java.getProperty(it) }, OcProperties.parse(bytes.toString(Charsets.UTF_8)))
    }
}

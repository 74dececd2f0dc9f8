/*
 * Tests of the string catalogs: the English catalog covers every OcStr and OcPlural key, each
 * English text formats and a plain English text with a count reads right for one; every
 * language's catalog holds and formats every key itself; a missing key falls back to English.
 */
package com.talsatix.ui.strings

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.IllegalFormatException
import java.util.Locale

class StringCatalogTest {
    private val en: Map<String, String> = OcProperties.parse(
        checkNotNull(javaClass.getResourceAsStream("/strings/oc_strings_en.properties"))
            .use { it.readBytes().toString(Charsets.UTF_8) },
    )

    /** How many arguments a text reads: the highest %N$ index or the count of plain %s/%d. */
    private fun arity(raw: String): Int {
        val indexed = Regex("%(\\d+)\\$[sd]").findAll(raw).map { it.groupValues[1].toInt() }.maxOrNull() ?: 0
        return maxOf(indexed, Regex("%[sd]").findAll(raw).count())
    }

    @Test
    fun everyKeyAndPluralFormHasAnEnglishTextThatFormats() {
        val missing = OcStr.entries.map { it.name }.filter { en[it].isNullOrBlank() } +
            OcPlural.entries.flatMap { listOf("${it.name}.one", "${it.name}.other") }.filter { en[it].isNullOrBlank() }
        assertEquals(emptyList<String>(), missing)
        for ((key, raw) in en) {
            val args = Array<Any>(arity(raw)) { "x" }
            // A text that only formats with arguments must not be shown raw, and a broken
            // pattern throws here.
            String.format(Locale.ENGLISH, raw, *args)
            if (args.isEmpty()) assertTrue('%' !in raw, "$key shows a raw % without arguments")
        }
        // Plurals take the count once.
        OcPlural.entries.forEach { p -> assertEquals(1, arity(en.getValue("${p.name}.other")), p.name) }
    }

    /** The arguments a caller passes for an English text: a distinct word for each placeholder. */
    private fun argsFor(raw: String): Array<Any> = Array(arity(raw)) { "‹${it + 1}›" }

    @Test
    fun aPlainEnglishTextWithACountReadsRightForOne() {
        // Counts that take a plural noun are plural keys; a plain text's count meets none ("1 stations").
        val wrong = en.filterKeys { !it.endsWith(".one") && !it.endsWith(".other") }
            .mapValues { (_, raw) -> raw.replace(Regex("%(\\d+\\$)?[sd]"), "1") }
            .filterValues { Regex("\\b1 ([a-z]+ )?[a-z]+s\\b").containsMatchIn(it) }
        assertEquals(emptyMap<String, String>(), wrong)
    }

    @Test
    fun everyCatalogHoldsAndFormatsEveryEnglishKey() {
        val faults = mutableListOf<String>()
        for (tag in OcLocales.ALL) {
            val strings = DesktopOcStrings.load(tag)
            val locale = Locale.forLanguageTag(tag)
            val own = OcProperties.parse(
                checkNotNull(javaClass.getResourceAsStream("/strings/oc_strings_$tag.properties"))
                    .use { it.readBytes().toString(Charsets.UTF_8) },
            )
            for (k in OcStr.entries) {
                val raw = own[k.name]
                if (raw.isNullOrBlank()) {
                    faults += "$tag ${k.name} missing"
                    continue
                }
                val args = argsFor(en.getValue(k.name))
                // The shown text is the catalog's own, formatted with the arguments the English
                // text takes: a placeholder too many or of another kind throws, one too few
                // drops an argument, and a % in a text without arguments shows raw.
                val shown = try {
                    strings.text(k, *args)
                } catch (e: IllegalFormatException) {
                    faults += "$tag ${k.name}: $e"
                    continue
                }
                if (args.isEmpty() && '%' in shown) faults += "$tag ${k.name} shows a raw %"
                if (args.isNotEmpty() && shown != String.format(locale, raw, *args)) faults += "$tag ${k.name} is not the catalog's text"
                args.filter { it.toString() !in shown }.forEach { faults += "$tag ${k.name} drops $it" }
            }
            // One count of each category the language's rule can return, with .other always.
            val samples = ((0..200) + 1_000_000).groupBy { OcPlurals.category(tag, it) }.mapValues { it.value.first() }
            for (p in OcPlural.entries) {
                for (cat in samples.keys + "other") {
                    if (own["${p.name}.$cat"].isNullOrBlank()) faults += "$tag ${p.name}.$cat missing"
                }
                for ((cat, n) in samples) {
                    val raw = own["${p.name}.$cat"] ?: continue
                    try {
                        val shown = strings.pluralText(p, n, n)
                        if (shown != String.format(locale, raw, n)) faults += "$tag ${p.name}.$cat is not the catalog's text"
                    } catch (e: IllegalFormatException) {
                        faults += "$tag ${p.name}.$cat: $e"
                    }
                }
            }
        }
        assertEquals(emptyList<String>(), faults.take(40), "${faults.size} faults")
        assertThrows(IllegalArgumentException::class.java) { DesktopOcStrings.load("xx") }
    }

    @Test
    fun ownTableWinsKeyByKeyAndPluralsFollowTheirTable() {
        val own = mapOf(
            "tab_search" to "Поиск",
            "count_shows.one" to "%s шоу-1",
            "count_shows.few" to "%s шоу-few",
            "count_shows.other" to "%s шоу-other",
        )
        val strings = PropertiesOcStrings("ru", own, mapOf("tab_library" to "Library", "count_shows.other" to "%s shows"))
        assertEquals("Поиск", strings.text(OcStr.tab_search))
        assertEquals("Library", strings.text(OcStr.tab_library))
        assertThrows(IllegalStateException::class.java) { strings.text(OcStr.tab_you) }
        assertEquals("22 шоу-few", strings.pluralText(OcPlural.count_shows, 22, 22))
        // ru "many" is missing from the own table, so its .other form is used.
        assertEquals("5 шоу-other", strings.pluralText(OcPlural.count_shows, 5, 5))
        // Without an own .other form the English table answers, with English categories (21 is
        // "one" in ru but "other" in en).
        val enOnly = PropertiesOcStrings("ru", emptyMap(), mapOf("yours_plays.one" to "%s play", "yours_plays.other" to "%s plays"))
        assertEquals("1 play", enOnly.pluralText(OcPlural.yours_plays, 1, 1))
        assertEquals("21 plays", enOnly.pluralText(OcPlural.yours_plays, 21, 21))
    }
}

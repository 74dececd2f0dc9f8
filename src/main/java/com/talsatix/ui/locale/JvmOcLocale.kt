/*
 * Implements OcLocale on the JVM by passing the held Locale to java.text and java.time formatters,
 * and hands clock and date text to shared helpers. Dates and weekdays use the system default zone.
 * The collator is built on the first comparison and then reused.
 */
package com.talsatix.ui.locale

import com.talsatix.app.player.formatClock
import com.talsatix.app.show.compactDate
import com.talsatix.app.show.publishedLabel
import com.talsatix.app.ui.languageDisplayName
import java.text.Collator
import java.text.Normalizer
import java.text.NumberFormat
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** [OcLocale] backed by the JVM platform. Formatting goes through the platform locale. */
class JvmOcLocale(val locale: Locale) : OcLocale {
    override val tag: String get() = locale.toLanguageTag()

    override fun upper(text: String): String = text.uppercase(locale)

    /**
     * A blank self-name becomes null; otherwise its first letter is titlecased, so a name the
     * platform gives in lowercase starts with a capital.
     */
    override fun selfName(): String? =
        locale.getDisplayLanguage(locale).takeIf { it.isNotBlank() }
            ?.replaceFirstChar { it.titlecase(locale) }

    private val collator: Collator by lazy { Collator.getInstance(locale) }

    override fun compare(a: String, b: String): Int = collator.compare(a, b)

    override fun formatInt(n: Int): String = NumberFormat.getIntegerInstance(locale).format(n)

    override fun fold(text: String): String {
        // After trimming, NFD splits "École" into E, a combining acute accent and "cole"; MARKS
        // removes the accent and lowercase gives "ecole".
        val decomposed = Normalizer.normalize(text.trim(), Normalizer.Form.NFD)
        return MARKS.replace(decomposed, "").lowercase()
    }

    override fun languageName(code: String): String {
        val name = Locale.forLanguageTag(code).getDisplayLanguage(locale)
        // A blank name, or one equal to the code ignoring case, counts as no real name, so the raw
        // code is returned.
        return if (name.isBlank() || name.equals(code, ignoreCase = true))
            code
        else
            name.replaceFirstChar { it.titlecase(locale) }
    }

    override fun clock(ms: Long): String = formatClock(ms)

    override fun shortDate(iso: String?, nowMs: Long): String? =
        compactDate(iso, java.time.Instant.ofEpochMilli(nowMs), ZoneId.systemDefault(), locale)

    override fun mediumDate(iso: String?): String? =
        publishedLabel(iso, ZoneId.systemDefault(), locale)

    override fun weekday(epochMs: Long): String =
        DateTimeFormatter.ofPattern("EEEE", locale)
            .format(java.time.Instant.ofEpochMilli(epochMs).atZone(ZoneId.systemDefault()))

    override fun displayLanguage(code: String?): String? = languageDisplayName(code, locale)

    override fun formatLong(n: Long): String = NumberFormat.getIntegerInstance(locale).format(n)

    private companion object {
        // Matches runs of nonspacing combining marks, which are the accents that NFD separates
        // from base letters.
        val MARKS = Regex("\\p{Mn}+")
    }
}

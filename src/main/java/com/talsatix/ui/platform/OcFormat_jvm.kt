package com.talsatix.ui.platform

import java.text.Collator
import java.text.Normalizer
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID

/**
 * Locale.forLanguageTag never throws: ill-formed subtags and everything after them are dropped, so
 * a bad tag can end up as the root locale.
 */
private fun loc(tag: String): Locale = Locale.forLanguageTag(tag)

/** The device's default locale tag (BCP-47), e.g. "en-US". */
fun ocDefaultLocaleTag(): String = Locale.getDefault().toLanguageTag()

/** Uppercase in [tag]'s locale (Turkish i, German ß, …). */
fun ocUpper(tag: String, text: String): String = text.uppercase(loc(tag))

/** The name of [tag]'s language in that language (e.g. "español"), capitalised; null when blank. */
fun ocSelfName(tag: String): String? {
    val l = loc(tag)
    // Blank happens for the root locale. Titlecasing in the same locale matters because some
    // languages write their own name lowercase, as in "español".
    return l.getDisplayLanguage(l).takeIf { it.isNotBlank() }
        ?.replaceFirstChar { it.titlecase(l) }
}

/** Compare two strings with [tag]'s collator. */
fun ocCompare(tag: String, a: String, b: String): Int =
    Collator.getInstance(loc(tag)).compare(a, b)

/** A whole number with [tag]'s grouping separators. */
fun ocFormatLong(tag: String, n: Long): String =
    java.text.NumberFormat.getIntegerInstance(loc(tag)).format(n)

/** A decimal with [tag]'s grouping and decimal separators (e.g. "1.234,5" in tr/de). */
fun ocFormatDecimal(tag: String, value: Double): String =
    java.text.NumberFormat.getNumberInstance(loc(tag)).format(value)

/**
 * After NFD decomposition, accents become separate nonspacing marks, so "Café " folds to "cafe".
 */
private val MARKS = Regex("\\p{Mn}+")

/** Strip combining marks and lowercase — diacritic-insensitive key for fast substring
 *  search. Locale-agnostic by design. */
fun ocFold(text: String): String =
    Normalizer.normalize(text.trim(), Normalizer.Form.NFD).replace(MARKS, "").lowercase()

/** The name of language [code] in [tag]'s locale, capitalised; falls back to the code. */
fun ocLanguageName(tag: String, code: String): String {
    val l = loc(tag)
    // When Java has no name for the code, it returns the code itself. The equality check below
    // treats that as unresolved.
    val name = Locale.forLanguageTag(code).getDisplayLanguage(l)
    return if (name.isBlank() || name.equals(code, ignoreCase = true)) code
    else name.replaceFirstChar { it.titlecase(l) }
}

/** Resolve a language code ("en", "pt_BR") to its name in [tag]'s locale, or the
 *  trimmed raw code when unresolvable. Returns null for a null/blank code. */
fun ocDisplayLanguage(tag: String, code: String?): String? {
    // Surrounding whitespace is dropped before resolving, and the trimmed form is what comes back
    // on fallback.
    val raw = code?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    // forLanguageTag accepts only hyphens. Without this replacement, "pt_BR" is ill-formed, yields
    // an empty name and falls back to the raw code.
    return Locale.forLanguageTag(raw.replace('_', '-')).getDisplayLanguage(loc(tag))
        .takeIf { it.isNotBlank() && !it.equals(raw, ignoreCase = true) } ?: raw
}

/**
 * Unparseable or blank text gives null rather than an exception. The offset form is tried first,
 * then the plain instant form.
 */
private fun parseInstant(iso: String?): java.time.Instant? {
    if (iso.isNullOrBlank()) return null
    return runCatching { java.time.OffsetDateTime.parse(iso).toInstant() }.getOrNull()
        ?: runCatching { java.time.Instant.parse(iso) }.getOrNull()
}

/** Compact date: "May 14" in the current year, else the medium localized date;
 *  spaces become no-break spaces. */
fun ocShortDate(tag: String, iso: String?, nowMs: Long): String? {
    val inst = parseInstant(iso) ?: return null
    val l = loc(tag)
    val zone = java.time.ZoneId.systemDefault()
    // Both years are taken in the device zone, so near New Year the local calendar decides which
    // format is used.
    val sameYear = inst.atZone(zone).year == java.time.Instant.ofEpochMilli(nowMs).atZone(zone).year
    val fmt = if (sameYear) DateTimeFormatter.ofPattern("MMM d", l)
    else DateTimeFormatter.ofLocalizedDate(java.time.format.FormatStyle.MEDIUM).withLocale(l)
    // No-break spaces keep the date on one line when the text wraps.
    return fmt.withZone(zone).format(inst).replace(' ', '\u00A0')
}

/** Medium localized date of an ISO instant. */
fun ocMediumDate(tag: String, iso: String?): String? {
    val inst = parseInstant(iso) ?: return null
    return DateTimeFormatter.ofLocalizedDate(java.time.format.FormatStyle.MEDIUM)
        .withLocale(loc(tag)).withZone(java.time.ZoneId.systemDefault()).format(inst)
}

/** Localized weekday of an epoch-millis instant. */
fun ocWeekday(tag: String, epochMs: Long): String =
    DateTimeFormatter.ofPattern("EEEE", loc(tag))
        .format(java.time.Instant.ofEpochMilli(epochMs).atZone(java.time.ZoneId.systemDefault()))

/** A random UUID string. */
fun newUuid(): String = UUID.randomUUID().toString()

/** Endonym of a BCP-47 [code] in its own locale, capitalised ("العربية", "Русский",
 *  "English"); the code itself when blank. */
fun ocNativeName(code: String): String =
    with(Locale.forLanguageTag(code)) {
        // This can include script or country, e.g. "English (United States)" for "en-US".
        val name = getDisplayName(this)
        if (name.isBlank()) code else name.replaceFirstChar { it.titlecase(this) }
    }

/**
 * Whole local-calendar days between the day of [thenMs] and the day of [nowMs]
 * (0 = same day, 1 = yesterday, <0 = future). Uses the device's current zone.
 */
fun ocDaysBetween(thenMs: Long, nowMs: Long): Long {
    val zone = java.time.ZoneId.systemDefault()
    val then = java.time.Instant.ofEpochMilli(thenMs).atZone(zone).toLocalDate()
    val today = java.time.Instant.ofEpochMilli(nowMs).atZone(zone).toLocalDate()
    // Counts calendar dates, not 24-hour spans. 23:59 one day to 00:01 the next is 1, and a
    // 23-hour DST day still counts as 1.
    return java.time.temporal.ChronoUnit.DAYS.between(then, today)
}

/** ISO-8601 UTC text of [epochMs] (`java.time.Instant`). */
fun ocIsoUtc(epochMs: Long): String = java.time.Instant.ofEpochMilli(epochMs).toString()
/** Positions as m:ss / h:mm:ss. */
fun ocClockText(totalSeconds: Long): String {
    // 3725 s gives "1:02:05" and 125 s gives "2:05". Minutes are padded only when hours are shown.
    val h = totalSeconds / 3600
    val m = (totalSeconds % 3600) / 60
    val s = totalSeconds % 60
    return if (h > 0) String.format("%d:%02d:%02d", h, m, s)
    else String.format("%d:%02d", m, s)
}

/** The country of [tag]'s locale ("US", "JP"); empty when the locale carries no country. */
fun ocRegion(tag: String): String = loc(tag).country

/** A number to at most [maxFraction] fraction digits (grouping kept, trailing zeros
 *  dropped). */
fun ocFormatFraction(tag: String, value: Double, maxFraction: Int): String =
    java.text.NumberFormat.getNumberInstance(loc(tag)).apply {
        // Zero minimum drops trailing zeros. With maxFraction 2, 1234.5 gives "1,234.5" in en.
        minimumFractionDigits = 0; maximumFractionDigits = maxFraction
    }.format(value)

/** Locale-independent two-decimal text (ROOT locale). */
fun ocFixed2(value: Double): String = String.format(Locale.ROOT, "%.2f", value)

/** Country display name (e.g. "Turkey"), falling back to the code only when Java can't name it. */
fun ocCountryName(tag: String, code: String): String =
    runCatching { java.util.Locale.Builder().setRegion(code).build().getDisplayCountry(loc(tag)) }
        .getOrDefault("").ifBlank { code }

package com.talsatix.app.show

import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

/**
 * Compact date: "MMM d" within the current year, the localized medium date in
 * any other year. Spaces in the result are made unbreakable.
 */
fun compactDate(
    iso: String?,
    now: Instant = Instant.now(),
    zone: ZoneId = ZoneId.systemDefault(),
    locale: Locale = Locale.getDefault(),
): String? {
    // Null, empty and blank input all give null.
    if (iso.isNullOrBlank()) return null
    // Tries an offset date-time first, then a plain instant; anything else gives null.
    val instant = runCatching { OffsetDateTime.parse(iso).toInstant() }.getOrNull()
        ?: runCatching { Instant.parse(iso) }.getOrNull()
        ?: return null
    // The year is compared in the given zone, so near New Year the result depends on it.
    val sameYear = instant.atZone(zone).year == now.atZone(zone).year
    val formatter = if (sameYear) {
        DateTimeFormatter.ofPattern("MMM d", locale)
    } else {
        DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(locale)
    }
    return unbreakable(formatter.withZone(zone).format(instant))
}

/**
 * Localized medium date that always includes the year. Contrast with
 * [compactDate], which drops the year for the current one.
 */
fun publishedLabel(
    iso: String?,
    zone: ZoneId = ZoneId.systemDefault(),
    locale: Locale = Locale.getDefault(),
): String? {
    if (iso.isNullOrBlank()) return null
    val instant = runCatching { OffsetDateTime.parse(iso).toInstant() }.getOrNull()
        ?: runCatching { Instant.parse(iso) }.getOrNull()
        ?: return null
    // Unlike compactDate, spaces here are left breakable.
    return DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(locale).withZone(zone)
        .format(instant)
}

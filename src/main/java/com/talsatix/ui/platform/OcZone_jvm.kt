package com.talsatix.ui.platform

/** Seconds from UTC for the IANA [zone] at [epochMs], or null if the zone is unknown. */
fun ocZoneOffsetSeconds(zone: String, epochMs: Long): Int? =
    try {
        // Unknown or malformed ids make ZoneId.of throw DateTimeException, which becomes null. The
        // offset is taken at the given instant, so DST periods are reflected.
        java.time.ZoneId.of(zone)
            .rules.getOffset(java.time.Instant.ofEpochMilli(epochMs)).totalSeconds
    } catch (_: java.time.DateTimeException) {
        null
    }

/** The device zone's UTC offset in seconds at [epochMs] (DST-aware). */
fun ocDeviceOffsetSeconds(epochMs: Long): Int =
    java.time.ZoneId.systemDefault()
        .rules.getOffset(java.time.Instant.ofEpochMilli(epochMs)).totalSeconds

/** [epochMs] rendered as a short time in the device zone + locale (e.g. "9:32 PM"). */
fun ocLocalTime(epochMs: Long): String =
    java.time.format.DateTimeFormatter
        .ofLocalizedTime(java.time.format.FormatStyle.SHORT)
        .withLocale(java.util.Locale.getDefault())
        .format(java.time.Instant.ofEpochMilli(epochMs).atZone(java.time.ZoneId.systemDefault()))

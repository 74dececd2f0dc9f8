/*
 * Formats epoch milliseconds as text in the system time zone and default locale.
 */
package com.talsatix.ui.platform

import androidx.compose.runtime.Composable
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * With an English locale in UTC, 0 gives "Jan 1, 12:00 AM".
 */
@Composable
fun ocDateTimeAbbrev(epochMs: Long): String = fmt("MMM d, h:mm a", epochMs)

@Composable
fun ocDateMonthYear(epochMs: Long): String = fmt("MMM d, yyyy", epochMs)

/**
 * Builds a new formatter on every call.
 */
private fun fmt(pattern: String, epochMs: Long): String =
    DateTimeFormatter.ofPattern(pattern, Locale.getDefault())
        .format(Instant.ofEpochMilli(epochMs).atZone(ZoneId.systemDefault()))

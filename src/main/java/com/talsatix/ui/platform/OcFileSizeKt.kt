package com.talsatix.ui.platform

import androidx.compose.runtime.staticCompositionLocalOf

private val UNITS = listOf("B", "kB", "MB", "GB", "TB")

/**
 * Decimal (base-1000) file size, capped at `TB`. Negative input behaves as
 * zero. Bytes and values of 10 or more show as integers; smaller values in
 * `kB` and up keep one fraction digit.
 */
val DefaultOcFileSize: OcFileSize = OcFileSize { bytes ->
    val exp = bytes.coerceAtLeast(0).toDouble()
    var value = exp
    var i = 0
    // Stops at TB, so 1.5e15 bytes shows as "1500 TB".
    while (value >= 1000.0 && i < (UNITS.lastIndex)) {
        value /= 1000.0
        i += 1
    }
    val text = when {
        i == 0 -> value.toLong().toString()                       // B: integer
        // Truncates rather than rounds, so 999999 bytes shows as "999 kB".
        value >= 10.0 -> value.toLong().toString()                // kB+ ≥ 10: zero fraction
        else -> {
            // below 10 in kB or larger unit — keep one fraction digit
            val rounded = Math.rint(value * 10.0) / 10.0
            // Double formatting keeps one digit, so 1500 bytes gives "1.5 kB" and 9960 gives "10.0
            // kB".
            rounded.toString()
        }
    }
    "$text ${UNITS[i]}"
}

/** File size formatter, defaulting to [DefaultOcFileSize]. */
val LocalOcFileSize = staticCompositionLocalOf { DefaultOcFileSize }

package com.talsatix.ui.strings

import androidx.compose.runtime.Composable

/**
 * Dynamic string seam for the Compose UI: a key is addressed by the [OcStr]
 * enum, substituted with its arguments, and pluralized by [OcPlural].
 */
interface OcStrings {
    /** The active language catalog. */
    @Composable
    fun texts(): OcTexts

    /** The catalog string for [key], substituted with [args]. */
    @Composable
    fun get(key: OcStr, vararg args: Any): String

    /** The plural string for [plural], picked by [n] and substituted with [args]. */
    @Composable
    fun plural(plural: OcPlural, n: Int, vararg args: Any): String
}

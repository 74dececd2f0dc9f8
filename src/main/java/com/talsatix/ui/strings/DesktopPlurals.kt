/*
 * Forwards desktop plural lookups to OcPlurals unchanged, including its throws.
 */
package com.talsatix.ui.strings

/** Desktop plural policy: the shared CLDR-lite [OcPlurals] table. */
object DesktopPlurals {
    fun category(locale: String, n: Int): String = OcPlurals.category(locale, n)
}

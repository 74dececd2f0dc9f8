package com.talsatix.ui.locale

/**
 * Locale services the design system exposes to views: uppercase, a locale's own name, and
 * locale-aware collation/number formatting.
 * Get one via `LocalOcLocale.current`.
 */
interface OcLocale {
    /** The BCP-47 tag. */
    val tag: String

    /** Language-correct uppercase — `"é"` → `"É"` in French; locale-unaware `.uppercase()` isn't. */
    fun upper(text: String): String

    /** The active locale's name in its own language — `"Français"` in French, `"English"` in
     * English; null when the platform knows no name. */
    fun selfName(): String?

    /** Locale-aware alphabetical comparison (the current locale's collation rules). */
    fun compare(a: String, b: String): Int

    /** A number in the current locale's digit grouping. */
    fun formatInt(n: Int): String

    /** A sort key that ignores case and diacritics, so `"école"` files with `"e"`. */
    fun fold(text: String): String

    /** A BCP-47 language tag's name, in the active locale (`"fr"` → `"Français"` in French,
     * `"French"` in English); the code itself as a last resort. */
    fun languageName(code: String): String

    /** An elapsed time for transport readouts. */
    fun clock(ms: Long): String

    /** A published date compacted for a dense grid, relative to `nowMs`. */
    fun shortDate(iso: String?, nowMs: Long): String?

    /** A published date written out for reading. */
    fun mediumDate(iso: String?): String?

    /** The weekday of a timestamp, locale-formatted (`"Wednesday"`, `"mercredi"`). */
    fun weekday(epochMs: Long): String

    /** A feed's reported language as a readable name, if any. */
    fun displayLanguage(code: String?): String?

    /** A number in the current locale's digit grouping (Long). */
    fun formatLong(n: Long): String
}

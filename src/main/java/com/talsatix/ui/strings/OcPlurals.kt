/*
 * Maps an integer count and a locale tag to a CLDR plural category name by switching on the tag's
 * language and applying modulo tests to the absolute count.
 */
package com.talsatix.ui.strings

import kotlin.math.abs

/**
 * CLDR-lite plural-category policy for the catalog languages, chosen by the
 * language part of the locale tag. `ja`, `ko` and `zh` are always `other`.
 *
 * An unknown language THROWS rather than guessing: a catalog added for a new
 * language must extend this table first.
 */
object OcPlurals {
    fun category(locale: String, n: Int): String {
        // Widening to Long before abs keeps Int.MIN_VALUE positive, and a negative count takes the
        // category of its magnitude.
        val i = abs(n.toLong())
        val m10 = i % 10
        val m100 = i % 100
        return when (locale.substringBefore('-')) {
            "en", "de" -> if (i == 1L) "one" else "other"
            "fr", "pt" -> when {
                // fr and pt treat 0 as one, and exact multiples of a million, such as 2000000, as
                // many.
                i <= 1L -> "one"
                i % 1_000_000L == 0L -> "many"
                else -> "other"
            }
            "es", "it" -> when {
                i == 1L -> "one"
                // Zero is excluded here, so 0 falls through to other instead of many.
                i != 0L && i % 1_000_000L == 0L -> "many"
                else -> "other"
            }
            "hi" -> if (i <= 1L) "one" else "other"
            "ru" -> when {
                m10 == 1L && m100 != 11L -> "one"
                // For example, 21 is one, 22 is few, and 11 and 12 are many.
                m10 in 2L..4L && m100 !in 12L..14L -> "few"
                else -> "many"
            }
            "ar" -> when (i) {
                // Above 2, only the last two digits count: 103 is few, 111 is many, and 100 and
                // 102 are other.
                0L -> "zero"
                1L -> "one"
                2L -> "two"
                else -> when (m100) {
                    in 3L..10L -> "few"
                    in 11L..99L -> "many"
                    else -> "other"
                }
            }
            "ja", "ko", "zh" -> "other"
            "pl" -> when {
                // Only exactly 1 is one, so 21 is many while 22 is few.
                i == 1L -> "one"
                m10 in 2L..4L && m100 !in 12L..14L -> "few"
                else -> "many"
            }
            "tr" -> if (i == 1L) "one" else "other" // tr is one/other only
            else -> throw IllegalArgumentException("no plural rule for language ${locale.substringBefore('-')} (locale $locale)")
        }
    }
}

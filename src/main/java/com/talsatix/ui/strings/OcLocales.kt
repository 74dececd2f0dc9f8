/*
 * Maps a user's ordered locale preferences onto the fixed catalog list, with en as the fallback.
 */
package com.talsatix.ui.strings

import java.util.Locale

/**
 * The supported-locale set and matching of preferred tags to a catalog tag:
 * each preferred tag is tried against the catalogs, first by the whole tag
 * (ignoring case), then by its language; the first hit wins, `en` if nothing
 * matches.
 */
object OcLocales {
    val ALL: List<String> = listOf("ar", "de", "en", "es", "fr", "hi", "it", "ja", "ko", "pl", "pt-BR", "ru", "tr", "zh-CN")

    /** Match the user's preferred locale tags to a catalog tag. */
    fun choose(preferred: List<String>): String {
        for (raw in preferred) {
            // Normalizes POSIX-style tags, so pt_BR compares as pt-BR; blank entries are skipped.
            val tag = raw.trim().replace('_', '-')
            if (tag.isEmpty()) continue
            ALL.firstOrNull { it.equals(tag, ignoreCase = true) }?.let { return it }
            val language = tag.substringBefore('-').lowercase()
            // The language fallback takes the first catalog with that language, so pt-PT yields
            // pt-BR and zh-TW yields zh-CN.
            ALL.firstOrNull { it.substringBefore('-') == language }?.let { return it }
        }
        return "en"
    }
}

/*
 * The public site: its address, its per-language paths, and which of its links the app opens
 * natively, loads as a site page, or leaves to the browser.
 */
package com.talsatix.shared.nav

import java.net.URI

/** The site's origin; share links and "on the site" links point here. */
const val SITE_ORIGIN = "https://site.example"

// Languages the site is published in besides English (its unprefixed default).
private val SITE_LOCALES = setOf("ar", "de", "es", "fr", "hi", "it", "ja", "ko", "pl", "pt", "ru", "tr", "zh")

/** The site's locale for interface [language] (e.g. "de", "pt-BR"): null for English or unknown. */
fun siteLocaleFor(language: String): String? =
    language.trim().replace('_', '-').substringBefore('-').lowercase().takeIf { it in SITE_LOCALES }

/** The absolute site URL of [path] ("/terms"), under [siteLocale]'s prefix when one is given. */
fun siteUrl(path: String, siteLocale: String?): String {
    val p = if (path.startsWith("/")) path else "/$path"
    return if (siteLocale == null) SITE_ORIGIN + p else "$SITE_ORIGIN/$siteLocale$p"
}

/** What to do with a tapped web link. */
sealed interface WebDecision {
    /** A site link the app shows as its own [screen]. */
    data class Native(val screen: Screen) : WebDecision

    /** A link to another site, for the browser. */
    data class Browser(val url: String) : WebDecision

    /** A site page with no native screen, loaded as a page. */
    data class Load(val url: String) : WebDecision

    /** Not an https link: nothing opens it here. */
    data object Blocked : WebDecision
}

/**
 * Decides a tapped [url]: a site link (absolute or "/path") with a native screen becomes
 * [WebDecision.Native] when [allowNative]; other site links [WebDecision.Load]; https links
 * elsewhere [WebDecision.Browser]; anything else (http, other schemes, junk) [WebDecision.Blocked].
 */
fun decideWeb(url: String, allowNative: Boolean): WebDecision {
    val uri = runCatching { URI(url.trim()) }.getOrNull() ?: return WebDecision.Blocked
    val site = URI(SITE_ORIGIN)
    val own = when {
        uri.scheme == null && uri.host == null && uri.rawPath.orEmpty().startsWith("/") -> true
        !uri.scheme.equals("https", ignoreCase = true) || uri.host == null -> return WebDecision.Blocked
        else -> uri.host.lowercase().removePrefix("www.") == site.host
    }
    if (!own) return WebDecision.Browser(url)
    val absolute = if (uri.scheme == null) SITE_ORIGIN + url.trim() else url
    val screen = if (allowNative) screenForPath(uri.path.orEmpty()) else null
    return if (screen != null) WebDecision.Native(screen) else WebDecision.Load(absolute)
}

/**
 * The native screen for a site path (a leading locale segment is skipped): the pages the
 * catalog links to (/radio/<slug>, /podcast/<slug>[/<episode>], /audiobook/<slug>,
 * /artist/<slug>) and the radio guide; null for any other page.
 */
internal fun screenForPath(path: String): Screen? {
    var parts = path.split('/').filter { it.isNotEmpty() }
    if (parts.firstOrNull() in SITE_LOCALES) parts = parts.drop(1)
    val first = parts.getOrNull(0)
    return when (parts.size) {
        1 -> if (first == "radio-guide") Screen.RadioGuide else null
        2 -> when (first) {
            "radio" -> Screen.PlayStation(parts[1])
            "podcast" -> Screen.Show(parts[1])
            "audiobook" -> Screen.Book(parts[1])
            "artist" -> Screen.Artist(parts[1])
            else -> null
        }
        3 -> if (first == "podcast") Screen.Episode(parts[1], parts[2]) else null
        else -> null
    }
}

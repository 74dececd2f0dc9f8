/*
 * Builds a desktop string table from two classpath properties catalogs, the chosen locale's and
 * English, and hands both maps plus a formatter bound to that locale to PropertiesOcStrings.
 * Callers go through load, which checks the tag, reads both resources and then constructs the
 * instance.
 */
package com.talsatix.ui.strings

import java.util.Locale
import java.util.Properties

/**
 * The desktop `OcStrings`: the `.properties` catalogs of the chosen locale and of
 * `en`, with messages formatted by `String.format` in the chosen locale.
 *
 * The IETF tag for `java.util.Locale` formatting is `this.locale` — the catalog
 * file suffix IS the tag (`zh-CN`, `pt-BR`), so one tag drives both the resource
 * read and the formatting.
 */
class DesktopOcStrings private constructor(
    locale: String,
    own: Properties,
    en: Properties,
) : PropertiesOcStrings(
    locale,
    own.asMap(),
    en.asMap(),
    { raw, args ->
        String.format(Locale.forLanguageTag(locale), raw, *args)
    },
) {
    companion object {
        /** `locale` MUST be one of [LOCALES]; anything else throws. */
        fun load(locale: String): DesktopOcStrings {
            require(locale in LOCALES) { "unknown locale $locale" }
            // For en the same resource is read twice, giving two equal maps.
            return DesktopOcStrings(locale, read(locale), read("en"))
        }

        private fun Properties.asMap(): Map<String, String> =
            stringPropertyNames().associateWith { getProperty(it) }

        private fun read(locale: String): Properties {
            val path = "/strings/oc_strings_$locale.properties"
            // A catalog missing from the classpath fails with IllegalStateException instead of
            // yielding empty strings.
            val stream = checkNotNull(DesktopOcStrings::class.java.getResourceAsStream(path)) {
                "missing resource $path"
            }
            // Decoding as UTF-8 is explicit, since Properties.load on a raw stream reads
            // ISO-8859-1; use closes the stream after loading.
            return Properties().apply { stream.use { load(it.reader(Charsets.UTF_8)) } }
        }

        /** The supported catalog tags — the value set of [OcLocales.choose]. */
        val LOCALES: List<String> = OcLocales.ALL
    }
}

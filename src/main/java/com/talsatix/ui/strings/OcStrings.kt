package com.talsatix.ui.strings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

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

/**
 * Strings da UI, fornecidas via [LocalOcStrings]. Sem valor fornecido, a
 * leitura falha.
 */
public val LocalOcStrings: ProvidableCompositionLocal<OcStrings> =
    staticCompositionLocalOf { error("no OcStrings provided") }

/**
 * Fails with "no OcStrings provided" when no enclosing provider set LocalOcStrings.
 */
@Composable
public fun ocString(k: OcStr, vararg a: Any): String = LocalOcStrings.current.get(k, *a)

/**
 * The same lookup as [ocString], written on the key: `OcStr.sign_out.ocString()`. Its JVM name
 * differs, since both compile to the same JVM signature.
 */
@Composable
@JvmName("ocStringOfKey")
public fun OcStr.ocString(vararg a: Any): String = LocalOcStrings.current.get(this, *a)

@Composable
public fun ocPlural(k: OcPlural, n: Int, vararg a: Any): String =
    LocalOcStrings.current.plural(k, n, *a)

/**
 * Returns a non-composable lookup that callbacks outside composition can use.
 */
@Composable
public fun ocTexts(): OcTexts = LocalOcStrings.current.texts()

package com.talsatix.ui.strings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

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

@Composable
public fun ocPlural(k: OcPlural, n: Int, vararg a: Any): String =
    LocalOcStrings.current.plural(k, n, *a)

/**
 * Returns a non-composable lookup that callbacks outside composition can use.
 */
@Composable
public fun ocTexts(): OcTexts = LocalOcStrings.current.texts()

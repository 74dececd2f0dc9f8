/*
 * Holds the OcLocale for composition; reading it with no provider throws.
 */
@file:JvmName("OcLocaleKt")

package com.talsatix.ui.locale

import androidx.compose.runtime.staticCompositionLocalOf

val LocalOcLocale = staticCompositionLocalOf<OcLocale> {
    error("no OcLocale provided")
}

package com.talsatix.ui.platform

import androidx.compose.runtime.compositionLocalOf

/**
 * The app's window width in dp, provided near the composition root. Reading it
 * without a provider throws.
 */
val LocalScreenWidthDp = compositionLocalOf<Int> {
    // Failing here surfaces a missing provider at first read instead of layouts using a made-up
    // width.
    error("no LocalScreenWidthDp provided")
}

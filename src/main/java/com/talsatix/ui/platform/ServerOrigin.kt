package com.talsatix.ui.platform

import androidx.compose.runtime.staticCompositionLocalOf

/**
 * The origin of the program's server, provided near the composition root: the relative addresses
 * it hands out (a profile photo's) are joined onto it. Reading it without a provider throws.
 */
val LocalServerOrigin = staticCompositionLocalOf<String> { error("no LocalServerOrigin provided") }

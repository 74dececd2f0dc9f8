/*
 * Supplies back handling through a composition local that throws if no provider is set.
 */
package com.talsatix.ui.platform

import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf

val LocalOcBack = staticCompositionLocalOf<OcBack> { error("no OcBack provided") }

/**
 * Forwards to the provided OcBack, with interception enabled by default.
 */
@Composable
fun OcBackHandler(enabled: Boolean = true, onBack: () -> Unit) = LocalOcBack.current.Handler(enabled, onBack)

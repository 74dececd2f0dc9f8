/*
 * Exposes touch exploration to composables as a composition local holding a composable reader, so
 * a platform can supply live state while the default always reads false.
 */
package com.talsatix.ui.platform

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Touch Exploration — the platform accessibility flag, exposed to the UI as a
 * composable reader of a `State<Boolean>`.
 *
 * The default provides a remembered `false`; a platform may provide a live
 * reader in its place.
 */
val LocalTouchExploration = staticCompositionLocalOf<@Composable () -> State<Boolean>> {
    // Because the reader is itself composable, remember ties the false state to each calling
    // composition.
    @Composable { remember { mutableStateOf(false) } }
}

package com.talsatix.app.ui

import androidx.compose.runtime.staticCompositionLocalOf

import com.talsatix.shared.nav.Screen

/**
 * Which screens can be opened from where we are now. The default allows every screen.
 */
val LocalCanOpen = staticCompositionLocalOf<(Screen) -> Boolean> { { true } }

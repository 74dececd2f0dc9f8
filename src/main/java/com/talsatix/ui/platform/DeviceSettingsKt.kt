/*
 * Exposes the device settings store to composables.
 */
package com.talsatix.ui.platform

import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Reading this with no provider throws IllegalStateException.
 */
val LocalDeviceSettings = staticCompositionLocalOf<DeviceSettings> { error("no DeviceSettings provided") }

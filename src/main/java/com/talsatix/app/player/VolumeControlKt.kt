@file:JvmName("VolumeControlKt")

package com.talsatix.app.player

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/** The root volume surface; null where the keys have nothing to drive. */
val LocalVolumeControl: ProvidableCompositionLocal<VolumeControl?> = staticCompositionLocalOf<VolumeControl?> { null }

/** Per-press step for the keyed volume levels: twenty presses sweep the full range. */
const val VOLUME_STEP = 1f / 20

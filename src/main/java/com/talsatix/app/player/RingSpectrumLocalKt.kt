@file:JvmName("RingSpectrumLocalKt")

package com.talsatix.app.player

import androidx.compose.runtime.staticCompositionLocalOf

import com.talsatix.shared.player.RingSpectrum

/** The shared spectrum capture; null when none is available. */
val LocalRingSpectrum = staticCompositionLocalOf<RingSpectrum?> { null }

@file:JvmName("DetailSlotsKt")

package com.talsatix.app.ui

import androidx.compose.runtime.staticCompositionLocalOf

/**
 * The detail slots for this tree; [NoDetailSlots] unless a host provides its own.
 */
val LocalDetailSlots = staticCompositionLocalOf<DetailSlots> { NoDetailSlots }

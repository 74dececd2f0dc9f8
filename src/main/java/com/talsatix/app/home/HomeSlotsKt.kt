@file:JvmName("HomeSlotsKt")

package com.talsatix.app.home

import androidx.compose.runtime.staticCompositionLocalOf

/** Default: [NoHomeSlots]. */
val LocalHomeSlots = staticCompositionLocalOf<HomeSlots> { NoHomeSlots }

/** Whether the greeting is shown in the top bar; false by default. */
val LocalGreetingInBar = staticCompositionLocalOf { false }

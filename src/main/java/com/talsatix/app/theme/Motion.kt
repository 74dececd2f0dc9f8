package com.talsatix.app.theme

import androidx.compose.runtime.compositionLocalOf

/** Reduced-motion gate: true when motion should be reduced; defaults to `false`. */
val LocalReducedMotion = compositionLocalOf { false }

/** The slug currently being opened, or null when none. */
val LocalOpeningSlug = compositionLocalOf<String?> { null }

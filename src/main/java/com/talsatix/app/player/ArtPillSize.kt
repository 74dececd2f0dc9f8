package com.talsatix.app.player

import androidx.compose.ui.unit.Dp

/**
 * Sizes of the overlay pill: its half width and half height, icon and inset.
 */
internal data class ArtPillSize(
    val halfWidth: Dp,
    val halfHeight: Dp,
    val icon: Dp,
    val inset: Dp,
)

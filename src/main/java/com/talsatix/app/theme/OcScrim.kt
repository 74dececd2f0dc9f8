package com.talsatix.app.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * The **modal scrim**: a translucent shade of [OcColors.ground] rather than a black literal.
 * One opacity ([OC_SCRIM_ALPHA]) is used for every modal backdrop.
 */
internal const val OC_SCRIM_ALPHA = 0.72f

/** The scrim arithmetic: the ground at [OC_SCRIM_ALPHA]. */
fun ocScrim(ground: Color): Color = ground.copy(alpha = OC_SCRIM_ALPHA)

/** The scrim colour for the active palette. */
@Composable fun ocScrim(): Color = ocScrim(Color(LocalOcColors.current.ground))

package com.talsatix.ui.material

import androidx.compose.runtime.Immutable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

/**
 * Material de una superficie: color, elevación tonal y un
 * modificador de fondo opcional.
 */
@Immutable
class OcMaterial(
    val color: Color,
    val tonalElevation: Dp,
    /**
     * Modificador de fondo de la superficie; vacío por defecto.
     */
    val backdrop: Modifier = Modifier,
)

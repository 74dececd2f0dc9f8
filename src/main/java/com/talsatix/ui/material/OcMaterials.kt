package com.talsatix.ui.material

import androidx.compose.runtime.Composable

/**
 * Resuelve el [OcMaterial] de cada superficie ([OcSurface]).
 */
interface OcMaterials {
    /**
     * Composable so implementations can read theme values such as MaterialTheme.colorScheme.
     */
    @Composable
    fun material(role: OcSurface): OcMaterial
}

/*
 * Maps each OcSurface to a solid material whose color and elevation come from the current Material
 * 3 theme and component defaults, leaving backdrop at its empty default.
 */
package com.talsatix.ui.material

import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/**
 * Materiales sólidos tomados de los tokens del tema Material 3.
 */
object SolidOcMaterials : OcMaterials {
    /**
     * Opt-in is required because BottomSheetDefaults is experimental in Material 3.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    override fun material(role: OcSurface): OcMaterial = when (role) {
        // With no else branch, a new OcSurface constant stops compilation until it gets a case
        // here.
        OcSurface.TopBar -> OcMaterial(
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 0.dp,   // cromo plano
        )
        OcSurface.TabBar -> OcMaterial(
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = NavigationBarDefaults.Elevation,
        )
        OcSurface.Sheet -> OcMaterial(
            color = BottomSheetDefaults.ContainerColor,
            tonalElevation = BottomSheetDefaults.Elevation,
        )
        OcSurface.Scrim -> OcMaterial(
            color = BottomSheetDefaults.ScrimColor,
            tonalElevation = 0.dp,
        )
    }
}

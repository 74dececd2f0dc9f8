/*
 * Resolves each surface's material through whichever OcMaterials is provided, falling back to
 * SolidOcMaterials when no provider exists.
 */
@file:JvmName("OcMaterialsKt")

package com.talsatix.ui.material

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

val LocalOcMaterials: ProvidableCompositionLocal<OcMaterials> =
    staticCompositionLocalOf { SolidOcMaterials }

@Composable
fun ocMaterial(role: OcSurface): OcMaterial =
    LocalOcMaterials.current.material(role)

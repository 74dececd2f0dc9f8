package com.talsatix.ui.material

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * El cromo nativo de la plataforma bajo las barras de la app, cuando lo
 * hay. Sin proveedor, [LocalOcChrome] vale `null`.
 */
interface OcChrome {
    /**
     * Dibuja la barra de [role] con el cromo nativo, alojando [content].
     */
    @Composable
    fun Bar(role: OcSurface, modifier: Modifier, content: @Composable () -> Unit)
}

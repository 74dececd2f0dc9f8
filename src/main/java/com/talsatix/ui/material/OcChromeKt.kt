@file:JvmName("OcChromeKt")

package com.talsatix.ui.material

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

/**
 * Cromo nativo de la plataforma; `null` cuando no hay proveedor.
 */
val LocalOcChrome: ProvidableCompositionLocal<OcChrome?> = staticCompositionLocalOf { null }

/**
 * Barra de ancho completo y altura fija: con cromo nativo la dibuja
 * [OcChrome.Bar] ocupando toda la caja; sin él, solo `content()`.
 */
@Composable
fun OcBar(role: OcSurface, height: Dp, content: @Composable () -> Unit) {
    val chrome = LocalOcChrome.current
    // Without chrome, the content is not wrapped and the given height is ignored.
    if (chrome == null) {
        content()
    } else {
        // The fixed-height box gives matchParentSize a bounded area, so the chrome fills exactly
        // the bar.
        Box(Modifier.fillMaxWidth().height(height)) {
            chrome.Bar(role, modifier = Modifier.matchParentSize(), content = content)
        }
    }
}

/*
 * Defines how Compose painters are supplied for each OcIcon and for the wordmark.
 */
package com.talsatix.ui.icons

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.painter.Painter

interface OcIconPainters {
    @Composable fun painter(icon: OcIcon): Painter
    @Composable fun wordmark(): Painter
}

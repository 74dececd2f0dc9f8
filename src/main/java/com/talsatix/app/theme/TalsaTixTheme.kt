package com.talsatix.app.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import com.talsatix.shared.theme.OcColors
import com.talsatix.shared.theme.OcThemes

/** The active [OcColors] palette, for any composable that doesn't thread it explicitly. */
val LocalOcColors = staticCompositionLocalOf { OcThemes.dim }

/** Token ARGB → Compose [Color]. */
private fun Long.compose(): Color = Color(this)

/**
 * Map the active [OcColors] palette onto the Material3 [ColorScheme] slots; unassigned slots
 * keep the dark scheme defaults.
 */
fun ocColorScheme(o: OcColors): ColorScheme = darkColorScheme(
    primary              = o.accent.compose(),
    onPrimary            = o.onAccent.compose(),   // ink ON an accent surface
    secondary            = o.accentAlt.compose(),
    tertiary             = o.highlight.compose(),
    background           = o.ground.compose(),
    onBackground         = o.text.compose(),
    surface              = o.surface.compose(),
    onSurface            = o.text.compose(),
    surfaceVariant       = o.surfaceRaised.compose(),
    onSurfaceVariant     = o.textMuted.compose(),
    error                = o.liveText.compose(),
    outline              = o.borderStrong.compose(),
    outlineVariant       = o.border.compose(),
    // Surface container ladder
    surfaceContainerLowest    = o.ground.compose(),
    surfaceContainerLow       = o.surface.compose(),
    surfaceContainer          = o.surfaceRaised.compose(),
    surfaceContainerHigh      = o.surfaceHigh.compose(),
    surfaceContainerHighest   = o.surfaceHigh.compose(),
)

/** Provides [colors] through [LocalOcColors] and wraps [content] in the matching [MaterialTheme]. */
@Composable
fun TalsaTixTheme(colors: OcColors = OcThemes.dim, content: @Composable () -> Unit) {
    // The palette is provided outside MaterialTheme so that everything in content sees the same
    // OcColors through either route. LocalOcColors is static, so swapping colors recomposes the
    // whole subtree rather than only tracking the individual readers.
    CompositionLocalProvider(LocalOcColors provides colors) {
        // The scheme and typography are rebuilt on each recomposition here, not remembered. Both
        // are pure functions of colors and constants, so each rebuild gives the same result.
        MaterialTheme(
            colorScheme = ocColorScheme(colors),
            typography = ocTypography(),
            content = content,
        )
    }
}

package com.talsatix.ui.icons

import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.painter.Painter

/**
 * There is no default, so reading this outside a provider throws. Because it is static, providing
 * a new value recomposes the whole provided subtree.
 */
val LocalOcIcons = staticCompositionLocalOf<OcIconPainters> {
    error("no OcIconPainters provided")
}

/** The painter for one icon, from the provided [OcIconPainters]. */
@Composable fun ocIcon(i: OcIcon): Painter = LocalOcIcons.current.painter(i)

/** The app wordmark, from the provided [OcIconPainters]. */
@Composable fun ocWordmark(): Painter = LocalOcIcons.current.wordmark()

/** The same painter as [ocIcon], written on the icon: `OcIcon.play.ocIcon()`. */
@Composable @JvmName("ocIconOf") fun OcIcon.ocIcon(): Painter = LocalOcIcons.current.painter(this)

package com.talsatix.app.surf

import androidx.compose.ui.input.key.Key

/**
 * Maps a key on the surf page to its [SurfKeyAction].
 *
 * UP/DOWN (and PAGE UP/PAGE DOWN) page through the wave; LEFT/RIGHT change wave and are mirrored for right-to-left
 * layouts. Space / L / Esc toggle play, like and close. Returns null for a modified key or any key the surface
 * doesn't own.
 */
fun surfKeyAction(key: Key, rtl: Boolean, modified: Boolean): SurfKeyAction? {
    if (modified) return null
    return when (key) {
        Key.DirectionDown, Key.PageDown -> SurfKeyAction.NEXT_PAGE
        Key.DirectionUp, Key.PageUp -> SurfKeyAction.PREVIOUS_PAGE
        // RTL mirrors the wave arrows.
        Key.DirectionRight -> if (rtl) SurfKeyAction.PREVIOUS_WAVE else SurfKeyAction.NEXT_WAVE
        Key.DirectionLeft -> if (rtl) SurfKeyAction.NEXT_WAVE else SurfKeyAction.PREVIOUS_WAVE
        Key.Spacebar -> SurfKeyAction.TOGGLE_PLAY
        Key.L -> SurfKeyAction.LIKE
        Key.Escape -> SurfKeyAction.CLOSE
        else -> null
    }
}

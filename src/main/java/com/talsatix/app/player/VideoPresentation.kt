package com.talsatix.app.player

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect

/** Where video is on this screen, as one shared state.
 *  [content] stays null until it is set, and [inline] cannot hold before both that and [wide]. */
object VideoPresentation {
    /** The wide tabs show video inline. */
    var wide by mutableStateOf(false)

    /** The card's rect, or null while unknown. */
    var content by mutableStateOf<Rect?>(null)

    /** Fullscreen. */
    var full by mutableStateOf(false)

    /** The wide card is on screen: wide and measured. */
    val inline: Boolean get() = wide && content != null

    /** Clears all three states. */
    fun reset() {
        // Clearing wide and content together makes inline false at once, and full is cleared too,
        // so no fullscreen state outlives the reset.
        wide = false
        content = null
        full = false
    }
}

/*
 * The desktop OcBack: the Escape key goes to the innermost enabled back handler, as the system
 * back does on a phone.
 */
package com.talsatix.app.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import com.talsatix.ui.platform.OcBack

/**
 * Keeps the composed back handlers in composition order; [back] runs the last one registered
 * that is enabled. Wire [onKey] to the window's `onPreviewKeyEvent`.
 */
class DesktopBack : OcBack {
    private class Entry(var enabled: Boolean, var onBack: () -> Unit)

    private val entries = ArrayList<Entry>()

    @Composable
    override fun Handler(enabled: Boolean, onBack: () -> Unit) {
        val action = rememberUpdatedState(onBack)
        val entry = remember { Entry(enabled) { action.value() } }
        SideEffect { entry.enabled = enabled }
        DisposableEffect(entry) {
            synchronized(entries) { entries += entry }
            onDispose { synchronized(entries) { entries -= entry } }
        }
    }

    /** Runs the innermost enabled handler; false when none takes the back press. */
    fun back(): Boolean {
        val entry = synchronized(entries) { entries.lastOrNull { it.enabled } } ?: return false
        entry.onBack()
        return true
    }

    /**
     * Whether the Escape press now held down went back, or null while the key is up. Its
     * auto-repeated key-downs get the same answer and go back no further: a sheet's handler
     * leaves with the sheet, and the repeats would then leave the screen under it.
     */
    private var escapeDown: Boolean? = null

    /** Handles Escape on key-down as back, once a press; other keys pass through. */
    fun onKey(event: KeyEvent): Boolean {
        if (event.key != Key.Escape) return false
        if (event.type == KeyEventType.KeyUp) escapeDown = null
        if (event.type != KeyEventType.KeyDown) return false
        return escapeDown ?: back().also { escapeDown = it }
    }
}

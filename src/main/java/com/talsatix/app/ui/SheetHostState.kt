package com.talsatix.app.ui

import androidx.compose.runtime.Stable

/**
 * The shared sheet-presentation state: the stack of entries, with an entry's
 * [SheetEntry.leaving] flag telling the stack which entries are leaving.
 */
@Stable
class SheetHostState {
    /**
     * The stack asks each entry's own flag whether it is leaving.
     */
    val stack = SheetStack<SheetEntry> { it.leaving }

    /** Whether any sheet is on the stack. */
    val shown: Boolean get() = !stack.isEmpty
}

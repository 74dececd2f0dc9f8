package com.talsatix.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * One sheet in the host's stack: its title, content, look and dismiss
 * behaviour, each held in snapshot state so readers recompose when it changes.
 */
@Stable
class SheetEntry(
    /** When true the sheet has no half-expanded anchor and opens fully. */
    val skipPartiallyExpanded: Boolean,
    title: String?,
    content: @Composable ColumnScope.() -> Unit,
    onDismiss: () -> Unit,
    /** Null means the default look. */
    look: SheetLook? = null,
) {
    /**
     * Each constructor value seeds its own snapshot state, so the host can update an entry in
     * place and readers recompose without the entry being replaced.
     */
    var look: SheetLook? by mutableStateOf(look)
    var title: String? by mutableStateOf(title)
    /**
     * Swapping this lambda recomposes the sheet body.
     */
    var content: @Composable ColumnScope.() -> Unit by mutableStateOf(content)
    var onDismiss: () -> Unit by mutableStateOf(onDismiss)

    /** Marks the entry as on its way out of the stack. */
    var leaving: Boolean by mutableStateOf(false)

    /** Closes this sheet when set; null otherwise. */
    var requestClose: (() -> Unit)? = null
}

package com.talsatix.app.download

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Holds the single pending manual-download prompt, if any. */
object ManualDownloadAsk {
    /**
     * Snapshot state, so assigning it recomposes readers. Null means no prompt; assigning replaces
     * any earlier prompt.
     */
    var pending: ManualAsk? by mutableStateOf(null)
        internal set
}

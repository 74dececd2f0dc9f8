package com.talsatix.app.player

import androidx.compose.ui.focus.FocusRequester

/** Request initial screen focus; a failure is ignored. */
internal fun requestInitialFocus(focus: FocusRequester) {
    // Any exception from requestFocus is swallowed, so focus may stay unset.
    runCatching { focus.requestFocus() }
}

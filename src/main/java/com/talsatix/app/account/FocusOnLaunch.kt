package com.talsatix.app.account

import androidx.compose.ui.focus.FocusRequester

/** Focuses the first field once, ignoring any failure. */
internal fun focusOnLaunch(focus: FocusRequester) {
    // requestFocus throws if the requester is not yet attached to a node, so that failure is
    // swallowed.
    runCatching { focus.requestFocus() }
}

package com.talsatix.app.ui

/**
 * Receives the focus state of editable text fields, keyed by the identity of
 * the reporting field (see [reportTextFocus]).
 */
interface TextFocusSink {
    /** Records whether the field identified by [owner] is [focused]. */
    fun set(owner: Any, focused: Boolean)
}

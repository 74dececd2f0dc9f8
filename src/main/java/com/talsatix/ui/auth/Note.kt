package com.talsatix.ui.auth

/**
 * A UI note given as a stable [key] (e.g. `"auth:appConnect.limitTitle"`) rather than
 * resolved text, so the screen resolves the user-visible text itself. [arg] is an
 * optional argument for that text.
 */
class Note(val key: String, val arg: String? = null)

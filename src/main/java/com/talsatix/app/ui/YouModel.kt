package com.talsatix.app.ui

/**
 * Avatar letter for the identity card: first letter of the display name,
 * uppercased; falls back to the username, then "?" for an empty identity.
 * Surrogate-pair aware so most emoji survive truncation intact.
 */
internal fun youInitial(displayName: String?, username: String?): String {
    // A blank display name such as "  " is skipped in favour of the username.
    val source = listOfNotNull(displayName, username)
        .map { it.trim() }
        .firstOrNull { it.isNotEmpty() } ?: return "?"
    // Two chars only for a valid surrogate pair. A lone high surrogate stays one char.
    val end = if (source.length > 1 && source[0].isHighSurrogate() && source[1].isLowSurrogate()) 2 else 1
    return source.substring(0, end).uppercase()
}

package com.talsatix.app.ui

/**
 * Where a title came from, so that a real name and a fallback caption can be
 * told apart even when their text is equal.
 */
enum class TitleSource {
    /** The source's own name. */
    NAME,

    /** No name available — the fallback caption. */
    FALLBACK,
}

package com.talsatix.app.ui

/**
 * How the wall is placed for the viewed surface: [CARD] is the full frame, [STRIP] a single-line
 * caption, and [NONE] is no wall.
 */
enum class JoinPlacement {
    /**
     * Declaration order fixes ordinal and compareTo, so reordering changes both.
     */
    NONE,
    CARD,
    STRIP,
}

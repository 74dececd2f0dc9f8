package com.talsatix.app.clip

// ── State machine ───────

enum class ClipPhase {
    /** Prepare + buffer in progress. */
    LOADING,

    READY,

    PLAYING,

    HELD,

    PAUSED,

    /** Played to its end. */
    ENDED,

    /** Showing a [ClipNotice]. */
    NOTICE,
}

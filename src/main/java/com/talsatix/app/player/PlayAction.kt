package com.talsatix.app.player

/** What a tap on the play button does. */
enum class PlayAction {
    /**
     * Reordering entries changes their ordinals and compareTo results.
     */
    STOP,
    RETRY,
    PAUSE,
    PLAY,
    INERT,
}

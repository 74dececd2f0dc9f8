package com.talsatix.app.player

/** Display mode of the Now Playing ring. */
enum class NowRingMode {
    /**
     * Declaration order sets each ordinal and compareTo result.
     */
    LEVELS,
    OPENING,
    SLOW,
    REST,
}

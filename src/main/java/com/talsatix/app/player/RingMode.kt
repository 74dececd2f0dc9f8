package com.talsatix.app.player

/**
 * Adding a constant breaks every exhaustive when over this enum until it is handled.
 */
enum class RingMode { PROGRESS, LIVE, BUFFERING, REST }

package com.talsatix.app.player

// Why a running station stream is torn down.
enum class LiveStop {
    /**
     * A new value breaks exhaustive when expressions over LiveStop until handled.
     */
    CLOSED,
    BACKGROUND,
    ITEM
}

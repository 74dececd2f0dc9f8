package com.talsatix.app.player

import com.talsatix.shared.station.StatusLine

/** The station's status line as the player shows it, with its retry style and the similar flag. */
data class StatusUi(
    val line: StatusLine,
    val retry: RetryStyle,
    val similar: Boolean,
)

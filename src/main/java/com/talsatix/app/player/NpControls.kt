package com.talsatix.app.player

/** Which Now Playing controls are available. */
data class NpControls(
    val live: Boolean,
    val speed: Boolean,
    val seek: Boolean,
    val back15: Boolean,
    val forward30: Boolean,
)

package com.talsatix.app.station

import com.talsatix.shared.player.PlayableItem
import com.talsatix.ui.strings.OcStr

/** The capabilities a surface supplies to open a station: read what is playing, play an
 * item, show the player, say something, resume, or stop. [resume] and [stop] default to
 * no-ops and [showsOpening] to false. */
class OpenHost(
    val playing: () -> PlayableItem?,
    val play: (PlayableItem) -> Unit,
    val showPlayer: () -> Unit,
    val say: (OcStr) -> Unit,
    val resume: () -> Unit = {},
    val stop: () -> Unit = {},
    // Whether this surface's feedback shows the opening.
    val showsOpening: Boolean = false,
)

package com.talsatix.app.transcript

import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.transcript.Transcript

/** Everything the screen needs, in one value. */
data class TranscriptUi(
    val transcript: Transcript? = null,
    val forEpisode: Pair<String, String>? = null,
    /** The episode as a playable item; null when no record was loaded for it. */
    val item: PlayableItem? = null,
    val loaded: Boolean = false,
)

package com.talsatix.app.player

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.talsatix.shared.video.VideoAnswer
import com.talsatix.shared.video.VideoResolver

/** One object per active ask: the pill reads [phase]; after [cancel] an arriving answer is ignored. */
class VideoFind(
    private val resolver: VideoResolver,
    private val artist: String,
    private val title: String,
    private val onFound: (String) -> Unit,
) {
    private var cancelled = false
    var phase by mutableStateOf(FindPhase.IDLE)
        private set

    /** Idempotent while LOOKING: only the first tap searches. */
    fun start() {
        // Only LOOKING blocks a new ask; from IDLE, NOT_FOUND or RETRY a tap searches again.
        if (phase == FindPhase.LOOKING) return
        phase = FindPhase.LOOKING
        // The callback checks the cancel flag first, so a late answer changes neither phase nor
        // onFound.
        resolver.resolve(artist, title) { answer ->
            if (cancelled) return@resolve
            when (answer) {
                is VideoAnswer.Found -> {
                    // Phase returns to IDLE before onFound runs, so a later start can search
                    // again.
                    phase = FindPhase.IDLE
                    onFound(answer.id)
                }
                VideoAnswer.NotFound -> phase = FindPhase.NOT_FOUND
                VideoAnswer.Retry -> phase = FindPhase.RETRY
            }
        }
    }

    fun cancel() {
        // Nothing clears this flag; every later answer for this object is dropped.
        cancelled = true
    }
}

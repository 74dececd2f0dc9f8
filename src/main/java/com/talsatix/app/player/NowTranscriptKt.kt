@file:JvmName("NowTranscriptKt")

package com.talsatix.app.player

import androidx.compose.runtime.remember
import com.talsatix.app.transcript.TranscriptController
import com.talsatix.app.transcript.TranscriptFrom
import com.talsatix.app.transcript.TranscriptReader
import com.talsatix.shared.show.EpisodeRecord

/**
 * The transcript slot Now Playing renders: there is a loaded episode AND it carries a transcript.
 * No transcript → null.
 */
fun transcriptSlotFor(
    record: EpisodeRecord?,
    transcripts: TranscriptController,
): TranscriptSlot? {
    // Either a null record or a missing transcript gives no slot.
    val transcript = record?.transcript ?: return null
    return TranscriptSlot { positionMs, playing, onJump ->
        val onSeek = remember(onJump) { { _: Int, startMs: Long -> onJump(startMs) } }
        TranscriptReader(
            transcript = transcript,
            from = TranscriptFrom.NOW,
            active = true,
            playing = playing,
            positionMs = positionMs,
            onTap = onSeek,
            controller = transcripts,
        )
    }
}

package com.talsatix.app.player

import com.talsatix.app.transcript.TranscriptFrom
import com.talsatix.shared.show.EpisodeRecord

/** Telemetry: log "none" when the record has no transcript. */
internal fun logMissingTranscript(record: EpisodeRecord?, parts: PlayerParts) {
    // A null record logs nothing; only a known record lacking a transcript counts.
    if (record != null && record.transcript == null) {
        parts.transcripts.logNone(TranscriptFrom.NOW)
    }
}

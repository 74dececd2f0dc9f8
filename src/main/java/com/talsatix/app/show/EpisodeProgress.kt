package com.talsatix.app.show

import com.talsatix.shared.store.PositionInput
import com.talsatix.shared.store.StoredPosition
import com.talsatix.shared.store.WriteResult

/**
 * The UI's two ways of touching the store: reading the stored positions of some episodes and
 * marking one position.
 */
interface EpisodeProgress {
    /**
     * Callers treat an id absent from the returned map as having nothing stored.
     */
    fun read(episodeIds: List<String>): Map<String, StoredPosition>

    fun mark(input: PositionInput): WriteResult
}

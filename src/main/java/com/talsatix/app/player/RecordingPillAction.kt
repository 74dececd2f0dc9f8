package com.talsatix.app.player

/** The pill's `[REC]` dispatch seam, called with the station's slug. Host seam like [RecordSlot]. */
interface RecordingPillAction {
    /**
     * Receives only the station slug, not a PlayableItem like [RecordSlot.open].
     */
    fun open(stationSlug: String)
}

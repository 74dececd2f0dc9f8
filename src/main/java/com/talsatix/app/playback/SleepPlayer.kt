package com.talsatix.app.playback

/** View of the player that the sleep controller drives. */
interface SleepPlayer {
    fun setVolume(v: Float)

    fun pause()

    /** Arm/disarm the player's pause-at-end-of-item flag (EndOfItem auto-pause). */
    fun setPauseAtEnd(on: Boolean)

    /**
     * Read when arming and on every end-of-chapter poll, and compared against chapter starts in
     * ms.
     */
    fun positionMs(): Long

    // Current media id, so the EndOfChapter poll can tell "same item" from
    // "swapped out from under it".
    fun mediaId(): String?
}

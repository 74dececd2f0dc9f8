/*
 * The position-conflict prompt: when playback starts on an item whose position another device moved,
 * the user chooses which position stands. The trigger decides when to look for a parked conflict.
 */
package com.talsatix.shared.sync

import com.talsatix.shared.store.PositionConflict
import com.talsatix.shared.store.PositionKey
import com.talsatix.shared.store.StoredPosition

/**
 * The two positions of [key]: this device's ([hereMs], chapter number [hereChapter]) and the other
 * device's ([otherMs] in [otherChapterId], chapter number [otherChapter]; for an episode the
 * chapter id is the episode's id).
 */
data class ConflictPrompt(
    val key: PositionKey,
    val hereMs: Long,
    val hereChapter: Long?,
    val otherMs: Long,
    val otherChapter: Long?,
    val otherChapterId: String,
)

/**
 * The prompt for a parked [conflict] against this device's [here] position; null when this device
 * holds no position for it (there is nothing to choose between).
 */
fun conflictPromptOf(conflict: PositionConflict, here: StoredPosition?): ConflictPrompt? {
    val input = here?.input ?: return null
    return ConflictPrompt(
        key = conflict.key,
        hereMs = input.positionMs,
        hereChapter = input.chapter,
        otherMs = conflict.otherMs,
        otherChapter = conflict.otherChapter,
        otherChapterId = conflict.otherChapterId ?: conflict.key.id,
    )
}

/**
 * When to look for a conflict: once each time an item starts playing. A key answered this session
 * is never looked up again; a dismissed one ("later") again after another item played.
 */
class ConflictTrigger {
    private var current: PositionKey? = null
    private var playing = false
    private var dismissed: PositionKey? = null
    private val answered = HashSet<PositionKey>()

    /**
     * The player's item [key] and whether it plays; returns the key to look up, or null when no
     * lookup is due.
     */
    fun onPlayer(key: PositionKey?, playWhenReady: Boolean): PositionKey? {
        val started = playWhenReady && (!playing || key != current)
        if (key != current && key != null && dismissed != null && key != dismissed) dismissed = null
        current = key
        playing = playWhenReady
        if (!started || key == null) return null
        if (key in answered || key == dismissed) return null
        return key
    }

    /** The prompt for [key] was dismissed: not asked again until another item plays. */
    fun dismiss(key: PositionKey) {
        dismissed = key
    }

    /** The prompt for [key] was answered: not asked again this session. */
    fun answered(key: PositionKey) {
        answered += key
    }
}

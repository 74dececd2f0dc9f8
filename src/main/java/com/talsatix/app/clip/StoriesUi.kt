package com.talsatix.app.clip

import com.talsatix.shared.clip.ClipDeckEntry

/**
 * The whole stories-swiper screen state as one immutable payload. [deck] is the ordered deck;
 * [index] is the open card. [elapsedMs]/[lengthMs] drive the scrub bar + timestamp.
 */
data class StoriesUi(
    val deck: List<ClipDeckEntry> = emptyList(),
    val index: Int = 0,
    val phase: ClipPhase = ClipPhase.LOADING,
    val progress: Float = 0f,
    val notice: ClipNotice? = null,
    /** The middle-clip cursor, or null for a from-the-start take-in. */
    val aroundMs: Long? = null,
    val muted: Boolean = false,
    val autoAdvance: Boolean = false,
    val finding: Boolean = false,
    val elapsedMs: Long = 0L,
    val lengthMs: Long = 0L,
)

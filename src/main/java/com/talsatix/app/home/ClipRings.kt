package com.talsatix.app.home

import androidx.compose.runtime.Composable
import com.talsatix.shared.catalog.ClipCard

/**
 * Seen-memory + ring resolution for the clips rail.
 *
 * Both members are Compose-reading so an implementation can read its own state flows.
 */
interface ClipRings {
    /** Clip ids already listened, dimmed on the rail. */
    @Composable fun seen(): Set<String>

    /** Draws the ring around a clip's station logo. */
    @Composable
    fun Ring(clip: ClipCard, clips: List<ClipCard>, highlighted: Boolean, actions: HomeActions)
}

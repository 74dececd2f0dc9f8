package com.talsatix.app.store

import com.talsatix.shared.clip.ClipRow

/** What the [ClipsController] renders. */
sealed interface ClipsState {
    /** No server-side account, so no server-side rows. */
    data object Guest : ClipsState

    /** The first fetch is in flight and there is nothing cached to show. */
    data object Loading : ClipsState

    /**
     * The rows on screen. [cached] marks rows read from the local store rather
     * than fetched from the server; the screen renders the same list either way.
     */
    data class Rows(val rows: List<ClipRow>, val nextCursor: String?, val cached: Boolean) : ClipsState

    /** The fetch failed with nothing cached to show. Keeps the screen alive for a retry. */
    data object Unavailable : ClipsState
}

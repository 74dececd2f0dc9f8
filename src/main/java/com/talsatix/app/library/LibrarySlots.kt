package com.talsatix.app.library

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import com.talsatix.shared.library.LibraryRow
import com.talsatix.shared.nav.Screen

/**
 * Extension points into the Library surface: the Downloads, Clips and Recordings segment contents, the
 * More segment's counts, the OPML import file picker and the per-item unfollow action.
 */
interface LibrarySlots {
    /** The Downloads segment's body, or `null` to render nothing. */
    val downloads: @Composable ((LazyListState) -> Unit)?

    /** The Clips segment's body, or `null` to render nothing. Receives the list state, a callback and a navigation callback. */
    val clips: @Composable ((LazyListState, () -> Unit, (Screen) -> Unit) -> Unit)?

    /** The Recordings segment's body, or `null` to render nothing. */
    val recordings: @Composable ((LazyListState) -> Unit)? get() = null

    /** Count shown for the given segment value, or null for none. */
    @Composable fun moreCount(segment: String): Int? = null

    /**
     * Returns a function that launches the OPML open-file picker, or `null` when no picker is available,
     * so the caller can disable the control. The picked file's bytes are delivered to [onResult].
     */
    @Composable fun rememberOpmlPicker(onResult: (ByteArray) -> Unit): (() -> Unit)? = null

    /** Opens the Clips segment. No-op by default. */
    fun openClips() {}

    /** Unfollow [row]'s podcast. */
    fun onUnfollow(row: LibraryRow)
}

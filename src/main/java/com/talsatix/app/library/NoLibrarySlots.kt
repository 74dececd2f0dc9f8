package com.talsatix.app.library

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import com.talsatix.shared.library.LibraryRow
import com.talsatix.shared.nav.Screen

/** No-op defaults: the shared/test targets get a working Library with empty platform sections. */
object NoLibrarySlots : LibrarySlots {
    /**
     * No sections and no unfollow cleanup. Recordings, counts, the picker and openClips keep the
     * interface defaults.
     */
    override val downloads: (@Composable (LazyListState) -> Unit)? = null

    override val clips: (@Composable (LazyListState, () -> Boolean, (Screen) -> Unit) -> Unit)? = null

    override fun onUnfollow(row: LibraryRow) {}
}

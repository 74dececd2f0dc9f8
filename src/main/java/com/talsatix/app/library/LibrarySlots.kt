package com.talsatix.app.library

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import com.talsatix.shared.library.LibraryRow
import com.talsatix.shared.nav.Screen

/**
 * Platform seams composed into the library hub. Platforms provide real implementations via
 * `CompositionLocalProvider(LocalLibrarySlots provides ...)`; [NoLibrarySlots] is the default.
 */
interface LibrarySlots {
    /** The downloads section, or null when the platform has none. */
    val downloads: (@Composable (LazyListState) -> Unit)?

    /**
     * The clips section. Receives the caller's list state, whether the player has an episode,
     * and the route navigation. Null on platforms without a clip store.
     */
    val clips: (@Composable (
        listState: LazyListState,
        playerHasEpisode: () -> Boolean,
        onOpenRoute: (Screen) -> Unit,
    ) -> Unit)?

    /** Platform cleanup when a row is unfollowed. */
    fun onUnfollow(row: LibraryRow)

    /** The recordings section; null when no recording seam is available. */
    val recordings: (@Composable (LazyListState) -> Unit)?
        get() = null

    /** Count chip for a menu segment. Null = no chip. */
    @Composable
    fun moreCount(segment: String): Int? = null

    /**
     * The OPML file picker: hands the picked document's bytes to [onResult] (null = canceled or
     * unreadable) and returns the launcher. Null = no picker on this platform.
     */
    @Composable
    fun rememberOpmlPicker(onResult: (ByteArray?) -> Unit): (() -> Unit)? = null

    /** Open the clip player. Fire-and-forget. */
    fun openClips() {}
}

/**
 * Static local: readers are not tracked, so providing a different value recomposes the whole
 * subtree. Without a provider, every platform section is absent and unfollow does nothing.
 */
val LocalLibrarySlots: ProvidableCompositionLocal<LibrarySlots> =
    staticCompositionLocalOf { NoLibrarySlots }

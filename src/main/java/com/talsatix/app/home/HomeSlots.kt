package com.talsatix.app.home

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.talsatix.shared.catalog.HomeBlock

/**
 * The app-local, device-bound slots Home fills, provided through [LocalHomeSlots].
 * The default is [NoHomeSlots].
 */
interface HomeSlots {
    /** The station-logos tile of the station row, or null. */
    val stationShelf: (@Composable (HomeBlock.Shelf, HomeActions, Modifier) -> Unit)?

    /** Seen-memory + ring resolution for the clips rail. */
    val clipRings: ClipRings?
}

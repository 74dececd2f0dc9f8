package com.talsatix.app.home

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.talsatix.shared.catalog.HomeBlock

/** Home slots that provide nothing: no station shelf and no clip rings. */
internal object NoHomeSlots : HomeSlots {
  /**
   * The slot is null rather than an empty composable, so callers can skip the shelf altogether.
   */
  override val stationShelf: (
      @Composable (HomeBlock.Shelf, HomeActions, Modifier) -> Unit
  )? =
      null
  override val clipRings: ClipRings? = null
}

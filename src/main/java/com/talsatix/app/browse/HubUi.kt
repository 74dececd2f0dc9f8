/*
 * Immutable state for the browse hub: a load state with trending stations and genre chips.
 */
package com.talsatix.app.browse

import com.talsatix.shared.browse.GenreChip
import com.talsatix.shared.catalog.CatalogStation

data class HubUi(
    val state: BrowseState = BrowseState.LOADING,
    val trending: List<CatalogStation> = emptyList(),
    val genres: List<GenreChip> = emptyList(),
)

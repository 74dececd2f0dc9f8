package com.talsatix.app.browse

import com.talsatix.shared.browse.GenreChip
import com.talsatix.shared.catalog.CatalogStation

/**
 * The stations listing's screen state: the genre's name, the station count (`total`) and the stations shown,
 * a `related` genre strip, and a "Load more" cursor (`hasMore` + in-flight `loadingMore` + a retryable `moreFailed`).
 */
data class StationsUi(
    val state: BrowseState = BrowseState.LOADING,
    val name: String = "",
    val total: Int = 0,
    val stations: List<CatalogStation> = emptyList(),
    val related: List<GenreChip> = emptyList(),
    val hasMore: Boolean = false,
    val loadingMore: Boolean = false,
    val moreFailed: Boolean = false,
)

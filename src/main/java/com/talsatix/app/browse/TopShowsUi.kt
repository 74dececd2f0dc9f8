package com.talsatix.app.browse

import com.talsatix.shared.catalog.CatalogPodcast

/** The "Top shows" section's screen state plus its shows. */
data class TopShowsUi(
    val state: BrowseState = BrowseState.LOADING,
    val shows: List<CatalogPodcast> = emptyList(),
)

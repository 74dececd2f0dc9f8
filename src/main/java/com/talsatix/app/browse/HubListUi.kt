/*
 * Immutable state for a hub list screen: a load state, the loaded shows, books or rows, an
 * optional heading and total, and flags for fetching further pages.
 */
package com.talsatix.app.browse

import com.talsatix.shared.browse.HubRow
import com.talsatix.shared.catalog.CatalogBook
import com.talsatix.shared.catalog.CatalogPodcast

/**
 * Defaults describe the starting state: loading, with no items, no heading, a zero total and no
 * further pages.
 */
data class HubListUi(
    val state: BrowseState = BrowseState.LOADING,
    val shows: List<CatalogPodcast> = emptyList(),
    val books: List<CatalogBook> = emptyList(),
    val rows: List<HubRow> = emptyList(),
    val heading: String? = null,
    val total: Int = 0,
    val hasMore: Boolean = false,
    val loadingMore: Boolean = false,
    val moreFailed: Boolean = false,
)

/*
 * Immutable snapshot of a search results screen: tab, rows, server total, paging flags, options,
 * facets and Radio Browser stations; hasMore allows another page only when READY and page is 1–49,
 * e.g. page 3, total 70 gives 60 < 70.
 */
package com.talsatix.app.search

import com.talsatix.shared.search.SearchFacets
import com.talsatix.shared.search.SearchOptions
import com.talsatix.shared.search.SearchRow
import com.talsatix.shared.search.SearchTab
import com.talsatix.shared.sources.radiobrowser.RbStation

/**
 * Defaults give LOADING at page 0, so hasMore stays false until a page lands.
 */
data class ResultsUi(
    val tab: SearchTab = SearchTab.ALL,
    val rows: List<SearchRow> = emptyList(),
    val total: Int = 0,
    val page: Int = 0,
    val status: ResultsStatus = ResultsStatus.LOADING,
    val loadingMore: Boolean = false,
    val moreFailed: Boolean = false,
    val options: SearchOptions = SearchOptions(),
    val facets: SearchFacets = SearchFacets(),
    val radioBrowser: List<RbStation> = emptyList(),
) {
    // Hasta 50 páginas de 20 filas.
    val hasMore: Boolean get() = status == ResultsStatus.READY && page in 1 until 50 && page * 20 < total
}

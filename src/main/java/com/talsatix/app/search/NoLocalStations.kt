/*
 * Station source that never returns any local rows.
 */
package com.talsatix.app.search

import com.talsatix.shared.search.SearchRow

/** Contributes no local station rows. */
object NoLocalStations : LocalStationRows {
    override fun rows(query: String, limit: Int): List<SearchRow> = emptyList()
}

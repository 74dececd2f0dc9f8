/*
 * Supplies up to limit local station rows matching a query.
 */
package com.talsatix.app.search

import com.talsatix.shared.search.SearchRow

/** Local-station hits in the remote shape, so they merge by identity. */
fun interface LocalStationRows {
    fun rows(query: String, limit: Int): List<SearchRow>
}

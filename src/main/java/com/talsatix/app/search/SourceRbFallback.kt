package com.talsatix.app.search

import com.talsatix.shared.catalog.stations.StationCatalogReader
import com.talsatix.shared.catalog.stations.linkedRow
import com.talsatix.shared.search.SearchRow
import com.talsatix.shared.sources.radiobrowser.RadioBrowserSource
import com.talsatix.shared.sources.radiobrowser.RbAnswer
import com.talsatix.shared.sources.radiobrowser.RbStation

/**
 * [RbFallback] backed by Radio Browser: searches go to [source], results are linked to catalog
 * rows through [reader] when one is available, and chosen stations are handed to [save].
 */
class SourceRbFallback(
    private val source: RadioBrowserSource,
    private val reader: StationCatalogReader?,
    private val save: (RbStation) -> Unit,
) : RbFallback {

    /**
     * Query and limit go to Radio Browser unchanged.
     */
    override fun search(query: String, limit: Int): RbAnswer = source.search(query, limit)

    /**
     * Without a reader, results are never linked to catalog rows.
     */
    override fun linked(uuid: String): SearchRow? = reader?.linkedRow(uuid)

    override fun remember(station: RbStation) = save(station)
}

/*
 * Adapts one StationCatalogReader to four functional interfaces, each lambda forwarding its
 * arguments to one reader extension, with no state beyond the shared reader.
 */
package com.talsatix.app.search

import com.talsatix.app.browse.LocalCountry
import com.talsatix.app.browse.LocalGenre
import com.talsatix.app.nearby.LocalNearby
import com.talsatix.shared.catalog.stations.StationCatalogReader
import com.talsatix.shared.catalog.stations.countryStations
import com.talsatix.shared.catalog.stations.genreStations
import com.talsatix.shared.catalog.stations.nearbyStations
import com.talsatix.shared.catalog.stations.searchRows

/**
 * The four LOCAL station views — search, nearby, genre, country — answered from
 * one reader. Country lookups only run for two-letter codes.
 */
internal class LocalCatalogViews(private val reader: StationCatalogReader) {

    val search: LocalStationRows = LocalStationRows { query, limit ->
        reader.searchRows(query, limit)
    }

    /**
     * Only the point's lat and lng reach the reader, with limit unchanged.
     */
    val nearby: LocalNearby = LocalNearby { p, limit ->
        reader.nearbyStations(p.lat, p.lng, limit)
    }

    val genre: LocalGenre = LocalGenre { slug, limit -> reader.genreStations(slug, limit) }

    /**
     * Pages always start at offset 0; "US" queries the reader, while "USA" or "" returns an empty
     * list without touching it.
     */
    val country: LocalCountry = LocalCountry { code, limit ->
        if (code.length == 2) reader.countryStations(code, limit, offset = 0) else emptyList()
    }
}

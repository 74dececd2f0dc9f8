package com.talsatix.app.browse

import com.talsatix.shared.catalog.CatalogStation

/**
 * Local source of stations for a country, asked for at most [limit] rows.
 */
fun interface LocalCountry {
    /**
     * A result may be empty, as NoLocalCountry always returns.
     */
    fun stations(country: String, limit: Int): List<CatalogStation>
}

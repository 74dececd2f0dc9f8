package com.talsatix.app.browse

import com.talsatix.shared.catalog.CatalogStation

/** Inert localization source: always returns no stations. */
object NoLocalCountry : LocalCountry {
    /**
     * Ignores both country and limit; a limit of zero or less changes nothing.
     */
    override fun stations(country: String, limit: Int): List<CatalogStation> = emptyList()
}

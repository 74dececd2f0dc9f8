/*
 * Holds the station catalog's status with busy and failed flags, all defaulted.
 */
package com.talsatix.app.catalog

import com.talsatix.shared.catalog.stations.CatalogStatus

data class StationCatalogUi(
    val status: CatalogStatus = CatalogStatus(),
    val busy: Boolean = false,
    val failed: Boolean = false,
)

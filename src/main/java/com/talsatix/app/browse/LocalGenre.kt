/*
 * Single-method source of stations for a genre slug, asked for up to limit rows.
 */
package com.talsatix.app.browse

import com.talsatix.shared.catalog.CatalogStation

fun interface LocalGenre { fun stations(slug: String, limit: Int): List<CatalogStation> }

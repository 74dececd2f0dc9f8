/*
 * Genre source that returns an empty list for every slug and limit.
 */
package com.talsatix.app.browse

import com.talsatix.shared.catalog.CatalogStation

object NoLocalGenre : LocalGenre { override fun stations(slug: String, limit: Int): List<CatalogStation> = emptyList() }

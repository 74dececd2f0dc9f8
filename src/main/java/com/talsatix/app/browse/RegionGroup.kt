package com.talsatix.app.browse

import com.talsatix.shared.browse.CountryRow

/** One labeled section — a region header and its rows. */
data class RegionGroup(val key: String, val name: String, val rows: List<CountryRow>)

package com.talsatix.app.browse

import com.talsatix.shared.browse.CountryRow

/** Countries browse state. */
data class CountriesUi(
  val state: BrowseState = BrowseState.LOADING,
  val groups: List<Pair<String, List<CountryRow>>> = emptyList(),
)

package com.talsatix.app.nearby

import com.talsatix.shared.nearby.NearbyBasis
import com.talsatix.shared.nearby.NearbyStation

/** The immutable UI state the nearby screen renders. */
data class NearbyUi(
    val state: NearbyState = NearbyState.LOADING,
    val stations: List<NearbyStation> = emptyList(),
    val basis: NearbyBasis? = null,
    val fromCache: Boolean = false,
    val canUseDevice: Boolean = true,
    val hasMore: Boolean = false,
    val loadingMore: Boolean = false,
    val moreFailed: Boolean = false,
)

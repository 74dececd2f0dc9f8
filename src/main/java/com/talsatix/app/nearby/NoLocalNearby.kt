package com.talsatix.app.nearby

import com.talsatix.shared.nearby.GeoPoint
import com.talsatix.shared.nearby.NearbyStation

/** A local arm that supplies no stations. */
object NoLocalNearby : LocalNearby {
    /**
     * Ignores point and limit, so any limit, even zero, gives empty.
     */
    override fun stations(point: GeoPoint, limit: Int): List<NearbyStation> = emptyList()
}

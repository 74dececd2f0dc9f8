package com.talsatix.app.nearby

import com.talsatix.shared.nearby.GeoPoint
import com.talsatix.shared.nearby.NearbyStation

/** The local arm: up to [limit] stations near [point] from the app's own data. */
fun interface LocalNearby { fun stations(point: GeoPoint, limit: Int): List<NearbyStation> }

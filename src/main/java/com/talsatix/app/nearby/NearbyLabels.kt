package com.talsatix.app.nearby

import androidx.compose.runtime.Composable
import com.talsatix.shared.nearby.NearbyBasis
import com.talsatix.shared.nearby.NearbyStation
import com.talsatix.shared.nearby.distanceReading
import com.talsatix.shared.nearby.showsDistance
import com.talsatix.ui.locale.LocalOcLocale
import com.talsatix.ui.platform.ocFormatFraction
import com.talsatix.ui.platform.ocRegion
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/**
 * Distance label for a station, only when the basis is a point and the station's match shows a
 * distance; `null` otherwise or when no reading can be made.
 */
@Composable
fun nearbyDistanceText(s: NearbyStation, basis: NearbyBasis?): String? {
    if (basis != NearbyBasis.POINT || !showsDistance(s.match)) return null
    val tag = LocalOcLocale.current.tag
    // The region derived from the locale tag picks miles or kilometres; no reading means no label.
    val d = distanceReading(s.distanceKm, region = ocRegion(tag)) ?: return null
    if (d.under) return ocString(if (d.miles) OcStr.nearby_under_mi else OcStr.nearby_under_km)
    val v = d.value
    // One decimal under 10, whole numbers from 10: 9.4 stays 9.4, 12.3 becomes 12.
    val fmt = ocFormatFraction(tag, v, if (v < 10) 1 else 0)         // comma decimals where the locale dictates
    return ocString(if (d.miles) OcStr.nearby_mi else OcStr.nearby_km, fmt)
}

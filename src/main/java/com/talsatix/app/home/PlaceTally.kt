package com.talsatix.app.home

/** Where visited places are counted. */
interface PlaceTally {
  /** Count a visit at [point]. */
  fun visit(point: String): PlaceResult

  /** Wipe every place on this device. Returns how many were forgotten. */
  fun forget(): Int
}

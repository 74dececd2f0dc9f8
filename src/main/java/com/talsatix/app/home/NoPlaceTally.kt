package com.talsatix.app.home

/** A tally that counts nothing: every visit is turned away and there is nothing to forget. */
internal object NoPlaceTally : PlaceTally {
  /**
   * Whatever the point, every visit reports counted = false, zero places and zero kept.
   */
  override fun visit(point: String): PlaceResult = PlaceResult(counted = false, places = 0, kept = 0)

  override fun forget(): Int = 0
}

package com.talsatix.app.ui

// Looks up the badge to show for a station.
fun interface StationBadges {
  /**
   * As a fun interface, a lambda on the slug can serve as the lookup.
   */
  fun of(slug: String): StationBadge
}

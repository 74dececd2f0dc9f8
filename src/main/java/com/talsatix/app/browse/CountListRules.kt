package com.talsatix.app.browse

import com.talsatix.shared.browse.CountryRow
import com.talsatix.ui.locale.OcLocale
import kotlin.math.roundToInt

/**
 * Pure helpers for the count-column list views.
 *
 * Client-side substring search over the folded (locale-normalised) names.
 */
fun <T> filterByName(items: List<T>, query: String, locale: OcLocale, name: (T) -> String): List<T> {
  val q = locale.fold(query)
  // An empty folded query returns the input list unfiltered.
  if (q.isEmpty()) return items
  return items.filter { locale.fold(name(it)).contains(q) }
}

/** Popular ⇄ A–Z order on a copy (name tiebreak; locale-aware). */
fun <T> sortCounted(
  items: List<T>,
  sort: GenreSort,
  locale: OcLocale,
  name: (T) -> String,
  count: (T) -> Int,
): List<T> {
  val byName = Comparator<T> { a, b -> locale.compare(name(a), name(b)) }
  return when (sort) {
    // Equal counts fall back to name order.
    GenreSort.POPULAR -> items.sortedWith(compareByDescending<T> { count(it) }.then(byName))
    GenreSort.AZ -> items.sortedWith(byName)
  }
}

/** Number of leading entries split off by default in [splitTop]. */
const val TOP_GENRES = 6

/**
 * An n larger than the list puts everything in the first part, and a negative n throws.
 */
fun <T> splitTop(sorted: List<T>, n: Int = TOP_GENRES): Pair<List<T>, List<T>> =
  sorted.take(n) to sorted.drop(n)

/** Count as locale-formatted whole number (never abbreviated). */
fun formatCount(count: Int, locale: OcLocale): String = locale.formatInt(count)

// ─── Countries: region grouping ─────────────────────────────────────────────

/** Sentinel key for the "All" chip and the merged unmapped-countries group. */
const val REGION_ALL = "all"
const val REGION_OTHER = "other"

/** ASCII slug of a region name; blank or non-ASCII-only names map to [REGION_OTHER]. */
fun regionKey(name: String): String =
  if (name.isBlank()) REGION_OTHER
  else name.lowercase().filter { it.isLetterOrDigit() && it.code < 128 }.ifEmpty { REGION_OTHER }

/** Group the unmapped countries (blank region) into one trailing "Other" section, and
 *  order the named regions A–Z. */
fun regionGroups(rows: List<CountryRow>): List<RegionGroup> {
  val by = rows.groupBy { it.region.ifBlank { "" } }
  // Plain String order here, not the locale comparison used for sorting rows.
  val named = by.keys.filter { it.isNotBlank() }.sorted()
    .map { RegionGroup(regionKey(it), it, by.getValue(it)) }
  val other = by[""].orEmpty()
  // Other is appended last, and only when it has rows.
  return named + if (other.isEmpty()) emptyList() else listOf(RegionGroup(REGION_OTHER, "", other))
}

/** Apply the active region chip + search to the grouped rows. The chip narrows to one
 *  section; search filters each section's rows and drops empty groups. */
fun visibleRegions(groups: List<RegionGroup>, selected: String, query: String, locale: OcLocale): List<RegionGroup> {
  // A key matching no group, such as REGION_ALL, keeps every group.
  val chosen = if (groups.any { it.key == selected }) groups.filter { it.key == selected } else groups
  return chosen.map { it.copy(rows = filterByName(it.rows, query, locale) { r -> r.name }) }.filter { it.rows.isNotEmpty() }
}

// ─── Tile tint ──────────────────────────────────────────────────────────────

/**
 * Derived art-tile background: `wave` at the given alpha composited onto `surface`,
 * per RGB channel with rounding, fully opaque result.
 */
fun tileTint(surface: Long, wave: Long, alpha: Float): Long {
  fun mix(shift: Int): Long {
    // Only the low 24 RGB bits of each input are read, so input alpha is ignored.
    val f = (wave shr shift) and 0xFF
    val b = (surface shr shift) and 0xFF
    // With TILE_ALPHA 0.2, a wave channel of 255 over a surface channel of 0 gives round(51.0) =
    // 51.
    return (f * alpha + b * (1 - alpha)).roundToInt().toLong()
  }
  return (0xFF000000L) or (mix(16) shl 16) or (mix(8) shl 8) or mix(0)
}

/** Default alpha for [tileTint]. */
const val TILE_ALPHA = 0.2f

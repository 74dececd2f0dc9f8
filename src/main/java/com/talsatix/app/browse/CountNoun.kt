/*
 * Pairs each countable content kind with the plural string for its count and its count-column
 * header string.
 */
package com.talsatix.app.browse

import com.talsatix.ui.strings.OcPlural
import com.talsatix.ui.strings.OcStr

enum class CountNoun(val plural: OcPlural, val column: OcStr) {
  STATIONS(OcPlural.list_view_stations_count, OcStr.count_col_stations),
  SHOWS(OcPlural.count_shows, OcStr.count_col_shows),
  BOOKS(OcPlural.list_view_books_count, OcStr.count_col_books),
}

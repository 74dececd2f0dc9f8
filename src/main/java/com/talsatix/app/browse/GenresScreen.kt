package com.talsatix.app.browse

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.talsatix.app.theme.OcDimens
import com.talsatix.shared.browse.BrowseLeg
import com.talsatix.shared.browse.GenreChip
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.sync.Reachability
import com.talsatix.ui.locale.LocalOcLocale
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/**
 * The genres browse screen: the genre catalogue as one scrolling column.
 * A filter field runs over the catalogue. Un-narrowed (POPULAR sort and a
 * blank filter) it shows the top genres above an "all genres" heading so
 * the two sets never read as one list; while the filter or a non-popular
 * sort narrows the catalogue it lists the narrowed set as ONE list under
 * a count-column heading.
 *
 * The sort control is a local override (rememberSaveable, default
 * POPULAR). The screen logs the sort, filter length and shown count on
 * change — never the filter text.
 */
@Composable
fun GenresScreen(
  controller: BrowseController,
  reachability: Reachability,
  push: (Screen) -> Unit,
  modifier: Modifier = Modifier,
) {
  // The hub opens on entry and its RADIO leg closes on leaving, or before a new controller opens.
  DisposableEffect(controller) {
    controller.openHub()
    onDispose { controller.close(BrowseLeg.RADIO) }
  }
  LaunchedEffect(reachability) { controller.onReachability(reachability) }
  val ui = controller.hub

  var filter by rememberSaveable { mutableStateOf("") }
  var sortName by rememberSaveable { mutableStateOf("POPULAR") }
  // sortName is only ever set from an enum's name, so valueOf finds a match. It is kept as a
  // String so that rememberSaveable can save it.
  val sort = GenreSort.valueOf(sortName)

  val listState = rememberLazyListState()
  // A sort change scrolls back to the top.
  ScrollTopOnChange(sortName, listState)

  // The browse lists sort in the operator's own locale (presenter only).
  val locale = LocalOcLocale.current
  val sorted = remember(ui.genres, sort, locale) {
    sortCounted(ui.genres, sort, locale, { it.name }, { it.count })
  }
  // The name match runs under the operator's own locale.
  val shown = remember(sorted, filter) {
    filterByName(sorted, filter, locale) { it.name }
  }
  // Only the un-narrowed catalogue (POPULAR sort, blank filter) keeps the
  // top / all split; any narrowing lists ONE list.
  val unfiltered = sort == GenreSort.POPULAR && filter.isBlank()
  // A narrowed view leaves top empty, so the top heading and tiles are skipped and every match
  // goes into rest.
  val (top, rest) = if (unfiltered) splitTop(shown) else emptyList<GenreChip>() to shown
  val column = ocString(CountNoun.STATIONS.column)
  // The counted headings, resolved once here for the list items.
  val topHead = ocString(OcStr.count_top_genres)
  val allHead = ocString(OcStr.count_all_genres)

  // One log per rendered change (sort, filter LENGTH, shown count —
  // never the operator's search text).
  LaunchedEffect(sortName, filter.trim().length, shown.size, ui.state) {
    // A note is written only once the hub is OK, so loading and failure states log nothing.
    if (ui.state == BrowseState.OK) {
      controller.note("genres sort=$sortName filter=${filter.trim().length} shown=${shown.size}")
    }
  }

  LazyColumn(
    modifier = modifier.fillMaxSize(),
    state = listState,
    contentPadding = PaddingValues(vertical = OcDimens.smallGap),
  ) {
    // The filter runs over the catalogue so it can narrow the real set.
    item(key = "filter", contentType = "filter") {
      FilterField(
        ocString(OcStr.count_filter_genres), filter, { filter = it },
        Modifier.padding(bottom = OcDimens.smallGap),
      )
    }
    // The sort control — a local override of the hub's own order.
    item(key = "sort", contentType = "chips") {
      SortChips(sort, { sortName = it.name }, Modifier.padding(vertical = OcDimens.smallGap))
    }
    browseNotice(ui.state) { controller.retry(BrowseLeg.RADIO) }

    // Past this point only catalogue rows are added. In any other state the filter, the sort and
    // the notice still show.
    if (ui.state != BrowseState.OK) return@LazyColumn

    // No matches only when the catalogue has genres. An empty catalogue shows no "no matches" row.
    if (shown.isEmpty() && ui.genres.isNotEmpty()) {
      noMatches(filter)
    }

    if (top.isNotEmpty()) {
      item(key = "top-head", contentType = "heading") {
        Spacer(Modifier.height(OcDimens.smallGap))
        // No count column over the top set.
        CountHeading(topHead, null)
        Spacer(Modifier.height(OcDimens.smallGap))
      }
      topTiles(top) { push(Screen.Genre(it.slug)) }
    }
    if (rest.isNotEmpty()) {
      // Only when the top set is also listed does the second list need
      // its own name; otherwise the heading just labels the count column.
      if (unfiltered) {
        item(key = "all-head", contentType = "heading") {
          // A double gap keeps the top tiles and the full list from reading as one.
          Spacer(Modifier.height(OcDimens.smallGap + OcDimens.smallGap))
          CountHeading(allHead, column)
          Spacer(Modifier.height(OcDimens.smallGap))
        }
      } else {
        item(key = "col-head", contentType = "heading") {
          Spacer(Modifier.height(OcDimens.smallGap))
          // There is no title here, only the count column label.
          CountHeading("", column)
          Spacer(Modifier.height(OcDimens.smallGap))
        }
      }
      countCard("g", rest, { it.slug }, CountNoun.STATIONS, { it.name }, { it.count }) {
        push(Screen.Genre(it.slug))
      }
    }
  }
}

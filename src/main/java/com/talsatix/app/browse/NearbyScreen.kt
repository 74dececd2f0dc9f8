/*
 * Shows a scrolling list of stations near the user, drawn entirely from the controller's `list`
 * state. While the screen is shown, the controller is registered with `openList` and released with
 * `closeList`, and reachability changes are forwarded to it. The list is built in a fixed order: a
 * heading, an optional action to stop using the device position, then one block chosen by
 * `ui.state`. That block is either a single placeholder or note slot, or the station rows followed
 * by at most one footer slot for paging. Retry buttons call back into the controller: `refresh`
 * for a failed list and `loadMore` for a failed page.
 */
package com.talsatix.app.browse

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import com.talsatix.app.home.PlayCircle
import com.talsatix.app.home.SectionHeading
import com.talsatix.app.nearby.NearbyController
import com.talsatix.app.nearby.NearbyState
import com.talsatix.app.nearby.nearbyDistanceText
import com.talsatix.app.search.SearchButton
import com.talsatix.app.search.SearchNote
import com.talsatix.app.search.loadingMoreNote
import com.talsatix.app.station.LocalStationOpen
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocClickable
import com.talsatix.app.ui.OcRow
import com.talsatix.app.ui.stationMenu
import com.talsatix.shared.catalog.stationPlayable
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.nearby.NearbyBasis
import com.talsatix.shared.sync.Reachability
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/**
 * Lists stations near the user, based on the device position or on a regional
 * estimate, with paging and retry for failed loads.
 */
@Composable
fun NearbyScreen(
  nearby: NearbyController,
  reachability: Reachability,
  push: (Screen) -> Unit,
  modifier: Modifier = Modifier,
) {
  // Keyed on the controller, so `openList` runs when the screen enters composition or the
  // controller instance changes. The matching `closeList` runs on leaving, or before reopening
  // with the new instance, so opens and closes stay paired.
  DisposableEffect(nearby) {
    nearby.openList()
    onDispose { nearby.closeList() }
  }
  // Forwards connectivity changes, including the initial state, to the controller.
  LaunchedEffect(reachability) { nearby.onReachability(reachability) }
  val open = LocalStationOpen.current
  val ui = nearby.list
  val colors = MaterialTheme.colorScheme
  LazyColumn(
    modifier = modifier.fillMaxSize(),
    contentPadding = PaddingValues(vertical = OcDimens.screenPadding),
    verticalArrangement = Arrangement.spacedBy(OcDimens.smallGap),
  ) {
    item(key = "head", contentType = "heading") {
      // `IP` and `COUNTRY` share one region label; any other basis yields no label.
      val basis =
        when (ui.basis) {
          NearbyBasis.POINT -> ocString(OcStr.nearby_basis_device)
          NearbyBasis.IP, NearbyBasis.COUNTRY -> ocString(OcStr.nearby_basis_region)
          else -> null
        }
      // The basis subtitle only appears once the list has loaded. While loading, empty or failed,
      // the heading shows the title alone even if a basis is known.
      SectionHeading(
        ocString(OcStr.nearby_list_title),
        if (ui.state == NearbyState.OK) basis else null,
      )
    }
    // Lets the user stop using the device position.
    if (ui.basis == NearbyBasis.POINT) {
      // Appears whenever the basis is `POINT`, whatever the list state, including while loading or
      // after a failure.
      item(key = "stop", contentType = "action") {
        val text = ocString(OcStr.yours_stop_location)
        Box(
          modifier =
            Modifier
              .padding(horizontal = OcDimens.screenPadding)
              .ocClickable(text, Role.Button) { nearby.stopUsingLocation() },
          contentAlignment = Alignment.CenterStart,
        ) {
          Text(text, color = colors.primary, style = MaterialTheme.typography.labelLarge)
        }
      }
    }
    // The loading, empty and failed cases all use the key "notice", so only one of them exists at
    // a time. The loading case gets its own content type, so its skeleton layout is not reused for
    // the text notes.
    when (ui.state) {
      NearbyState.LOADING ->
        item(key = "notice", contentType = "notice") {
          // A plain rounded box with no text that stands in for content while the first load runs.
          Box(
            modifier =
              Modifier
                .fillMaxWidth()
                .padding(OcDimens.screenPadding)
                .height(OcDimens.skeletonHeight)
                .clip(RoundedCornerShape(OcDimens.cardCorner))
                .background(colors.surface),
          )
        }
      NearbyState.EMPTY -> item(key = "notice", contentType = "note") { emptyNote() }
      NearbyState.FAILED ->
        item(key = "notice", contentType = "note") {
          Column {
            SearchNote(ocString(OcStr.nearby_failed))
            // Reloads the whole list, unlike the footer retry, which only asks for the next page.
            SearchButton(ocString(OcStr.station_retry), nearby::refresh)
          }
        }
      // Because the position is part of the key, a station id repeated at two positions still gets
      // distinct keys, e.g. "s0:abc" and "s3:abc".
      NearbyState.OK -> {
        // Keys combine the list position with the station id.
        items(
          count = ui.stations.size,
          key = { "s$it:${ui.stations[it].station.id}" },
          contentType = { "station" },
        ) { i ->
          val s = ui.stations[i]
          val st = s.station
          // Nulls are dropped and the country is used only when the city is null. For example,
          // genre "Jazz", no city, country "NL" and no distance give "Jazz · NL"; if all parts are
          // null the meta is null.
          val meta =
            listOfNotNull(st.genre, st.city ?: st.country, nearbyDistanceText(s, ui.basis))
              .joinToString(" · ")
              .ifEmpty { null }
          // The play button is shown only when this result is non-null, and the same value is
          // passed to the menu. Both the row and the button call `open` with the slug and station.
          val playable = stationPlayable(st, mapOf())
          OcRow(
            title = st.name,
            meta = meta,
            artwork = st.logo,
            clickLabel = listOfNotNull(st.name, meta).joinToString(", "),
            onClick = { open(st.slug, st) },
            trailing = playable?.let { { PlayCircle(st.name, { open(st.slug, st) }) } },
            markSlug = st.slug,
            menu = stationMenu(st, playable),
          )
        }
        when {
          // Precedence is loadingMore, then moreFailed, then hasMore. At most one footer exists
          // under the shared key "more", and none when all three are false.
          ui.loadingMore -> item(key = "more", contentType = "note") { loadingMoreNote() }
          ui.moreFailed ->
            item(key = "more", contentType = "note") {
              Column {
                SearchNote(ocString(OcStr.browse_unavailable))
                SearchButton(ocString(OcStr.station_retry), nearby::loadMore)
              }
            }
          ui.hasMore -> item(key = "more", contentType = "note") {
            SearchButton(ocString(OcStr.browse_load_more), nearby::loadMore)
          }
        }
      }
    }
  }
}

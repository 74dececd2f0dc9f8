/*
 * Defines seven fixed browse tiles, each binding a label string and an icon to a destination
 * Screen; Kotlin's entries and values() return them in this declaration order.
 */
package com.talsatix.app.search

import com.talsatix.shared.nav.Screen
import com.talsatix.ui.icons.OcIcon
import com.talsatix.ui.strings.OcStr

enum class BrowseTile(val label: OcStr, val icon: OcIcon, val screen: Screen) {
    RADIO(OcStr.search_tile_radio, OcIcon.waveform, Screen.Radio),
    PODCASTS(OcStr.search_tile_podcasts, OcIcon.play, Screen.PodcastHub),
    AUDIOBOOKS(OcStr.search_tile_audiobooks, OcIcon.library, Screen.AudiobookHub),
    COLLECTIONS(OcStr.search_tile_collections, OcIcon.heart, Screen.Collections),
    CHARTS(OcStr.charts_breadcrumb, OcIcon.chart, Screen.Charts),
    GENRES(OcStr.search_tile_genres, OcIcon.waves, Screen.Genres),
    LOCATIONS(OcStr.search_tile_locations, OcIcon.users, Screen.Locations),
}

@file:JvmName("StationsTabKt")

package com.talsatix.app.library

/** Settings key of the remembered Stations tab. */
public const val STATIONS_TAB_SETTING: String = "library.stations.tab"

/** The stored wire value resolved to a tab, defaulting to Favourites. */
public fun stationsTab(stored: String?): StationsTab =
    StationsTab.entries.firstOrNull { it.wire == stored } ?: StationsTab.FAVOURITES

/** Shows Favourites instead of Played when Played doesn't qualify; the given tab is not changed. */
public fun effectiveStationsTab(tab: StationsTab, qualifies: Boolean): StationsTab =
    if (tab == StationsTab.PLAYED && !qualifies) StationsTab.FAVOURITES else tab

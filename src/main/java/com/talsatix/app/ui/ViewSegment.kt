package com.talsatix.app.ui

/**
 * One of the seven independently-remembered Library, Hub and search view-mode segments:
 * - [STATIONS] — radio stations sub-view of the library.
 * - [BOOKS] — audiobooks sub-view of the library.
 * - [SHOWS] — podcasts sub-view of the library.
 * - [RADIO] — radio mode in Hub.
 * - [PODCASTS] — podcasts mode in Hub.
 * - [AUDIOBOOKS] — audiobooks mode in Hub.
 * - [SEARCH] — search results. Persisted like the rest (stable [key]); on the
 *   wide layout it falls back to [ListMode.GRID] when nothing is stored.
 */
enum class ViewSegment(val key: String, val default: ListMode, val hub: Boolean = false) {
    /**
     * Each key is a persisted storage key and must stay distinct. Renaming one leaves saved
     * choices behind under the old key.
     */
    STATIONS("library.view.stations", ListMode.GRID),
    BOOKS("library.view.books", ListMode.GRID),
    SHOWS("library.view.shows", ListMode.GRID),
    RADIO("hub.view.radio", ListMode.GRID, hub = true),
    PODCASTS("hub.view.podcasts", ListMode.GRID, hub = true),
    AUDIOBOOKS("hub.view.audiobooks", ListMode.GRID, hub = true),
    /**
     * SEARCH is flagged hub, so anything filtering on hub includes it.
     */
    SEARCH("search.view.results", ListMode.GRID, hub = true),
}

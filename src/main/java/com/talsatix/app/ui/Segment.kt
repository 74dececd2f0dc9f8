package com.talsatix.app.ui

import com.talsatix.shared.store.LibraryList

/**
 * A library segment. STATIONS / PODCASTS / BOOKS are views over a [LibraryList]
 * (`FAVOURITE_STATION` / `SUBSCRIPTION` / `FAVOURITE_BOOK`); the others are fixed local sections
 * without one.
 */
enum class Segment(val log: String, val list: LibraryList?) {
    STATIONS("stations", LibraryList.FAVOURITE_STATION),
    PODCASTS("podcasts", LibraryList.SUBSCRIPTION),
    BOOKS("books", LibraryList.FAVOURITE_BOOK),
    /**
     * From here down `list` is null, so code reading it must handle segments without a
     * LibraryList.
     */
    DOWNLOADS("downloads", null),
    CLIPS("clips", null),
    HISTORY("history", null),
    SAVED("saved", null),
    RECORDINGS("recordings", null),
    ;
}

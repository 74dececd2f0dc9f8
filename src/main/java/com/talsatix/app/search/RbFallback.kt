package com.talsatix.app.search

import com.talsatix.shared.search.SearchRow
import com.talsatix.shared.sources.radiobrowser.RbAnswer
import com.talsatix.shared.sources.radiobrowser.RbStation

/**
 * Radio Browser lookups for the results screen. Rows that link to one of our
 * own stations join the list; the others are shown in their own section.
 */
interface RbFallback {
    /** Searches Radio Browser for [query], asking for at most [limit] rows. */
    fun search(query: String, limit: Int): RbAnswer

    /** Our station row this RB uuid is linked to, or null when there is none. */
    fun linked(uuid: String): SearchRow?

    /** Remembers [station] so it can be linked later. */
    fun remember(station: RbStation)
}

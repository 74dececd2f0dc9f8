/*
 * Directory fallback stub: search always reports Unavailable with RbOff.OFF, linked never resolves
 * a row, and remember discards the station.
 */
package com.talsatix.app.search

import com.talsatix.shared.search.SearchRow
import com.talsatix.shared.sources.radiobrowser.RbAnswer
import com.talsatix.shared.sources.radiobrowser.RbOff
import com.talsatix.shared.sources.radiobrowser.RbStation

/** Directory fallback that is always unavailable. */
object NoRbFallback : RbFallback {
    override fun search(query: String, limit: Int): RbAnswer = RbAnswer.Unavailable(RbOff.OFF)

    override fun linked(uuid: String): SearchRow? = null

    override fun remember(station: RbStation) = Unit
}

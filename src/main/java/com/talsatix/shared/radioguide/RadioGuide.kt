/*
 * The radio guide: what shows air on which station, one day at a time (today and the six days
 * after), with the day's request builder, cache key and parser.
 */
package com.talsatix.shared.radioguide

import com.talsatix.shared.station.absoluteUrl
import com.talsatix.shared.station.hasArray
import com.talsatix.shared.station.int
import com.talsatix.shared.station.jsonObjectOf
import com.talsatix.shared.station.obj
import com.talsatix.shared.station.objects
import com.talsatix.shared.station.str
import com.talsatix.shared.sync.SyncRequest
import java.time.DateTimeException
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeParseException

/** One airing of a show: from [startMs] to [endMs] (epoch ms). */
data class Airing(val startMs: Long, val endMs: Long)

/**
 * A show in the guide: its station and its airings on the day, earliest first. [stationId] and
 * [streamUrl] (absolute) are the station's, null when the answer lacks them.
 */
data class GuideEntry(
    val id: String,
    val title: String,
    val host: String?,
    val image: String?,
    val stationSlug: String,
    val stationName: String,
    val stationLogo: String?,
    val airings: List<Airing>,
    val stationId: String? = null,
    val streamUrl: String? = null,
)

/** One guide day: [day] (0 = today), its [date] in the guide's time [zone], and its shows by first airing. */
data class GuideDay(val day: Int, val date: String, val zone: String, val entries: List<GuideEntry>)

/** The cache key of guide day [day]. */
fun radioGuideKey(day: Int): String = "radioguide:$day"

/** Guide day [day] (0 = today … 6): GET `/api/radio-guide` with `day`, conditional on [etag]; null outside 0..6. */
fun radioGuideRequest(day: Int, etag: String?): SyncRequest? =
    if (day !in 0..6) null else SyncRequest(null, "GET", "/api/radio-guide", mapOf("day" to day.toString()), etag, false)

/**
 * Reads guide day [day]: `{"day", "date": "yyyy-mm-dd", "zone": "Area/City", "entries": [{"id",
 * "title", "host", "image", "station": {"id", "slug", "name", "logo", "stream"}, "airings":
 * [{"start", "end"} (ISO-8601 instants)]}]}`. Only airings that start on the day's date in its
 * zone are kept; a show left without one is dropped; shows are ordered by their first airing, then
 * title. Null when the body does not parse, is for another day, or its date or zone is unreadable.
 */
fun parseRadioGuide(body: String, origin: String, day: Int): GuideDay? {
    val o = jsonObjectOf(body) ?: return null
    if (o.int("day") != day || !o.hasArray("entries")) return null
    val dateText = o.str("date") ?: return null
    val zoneText = o.str("zone") ?: return null
    val (from, until) = try {
        val zone = ZoneId.of(zoneText)
        val date = LocalDate.parse(dateText)
        date.atStartOfDay(zone).toInstant().toEpochMilli() to date.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
    } catch (e: DateTimeException) {
        return null
    }
    val entries = o.objects("entries").mapNotNull { e ->
        val id = e.str("id") ?: return@mapNotNull null
        val station = e.obj("station") ?: return@mapNotNull null
        val slug = station.str("slug") ?: return@mapNotNull null
        val airings = e.objects("airings").mapNotNull { a ->
            val start = instantMs(a.str("start")) ?: return@mapNotNull null
            val end = instantMs(a.str("end")) ?: return@mapNotNull null
            Airing(start, end).takeIf { start in from until until && end > start }
        }.sortedBy { it.startMs }
        if (airings.isEmpty()) return@mapNotNull null
        GuideEntry(
            id, e.str("title") ?: id, e.str("host"), absoluteUrl(origin, e.str("image")),
            slug, station.str("name") ?: slug, absoluteUrl(origin, station.str("logo")), airings,
            station.str("id"), absoluteUrl(origin, station.str("stream")),
        )
    }.sortedWith(compareBy({ it.airings.first().startMs }, { it.title }))
    return GuideDay(day, dateText, zoneText, entries)
}

private fun instantMs(text: String?): Long? =
    try {
        text?.let { Instant.parse(it).toEpochMilli() }
    } catch (e: DateTimeParseException) {
        null
    }

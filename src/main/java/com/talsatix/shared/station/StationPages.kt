/*
 * A station's pages as the server serves them: the info record (the directory station plus its
 * facts and links), the profile (about, genres, related stations, known songs) and the live view
 * (on air and just played), with their request builders, cache keys and parsers.
 */
package com.talsatix.shared.station

import com.talsatix.shared.catalog.CatalogStation
import com.talsatix.shared.catalog.parseCatalogStation
import com.talsatix.shared.sync.SyncRequest
import kotlinx.serialization.json.JsonObject

/** One song line of a station: on air, just played or known to its profile. */
data class TrackRow(
    val title: String,
    val artist: String?,
    val artwork: String?,
    /** The song's and its artist's catalog slugs; null when the song is not in the catalog. */
    val songSlug: String?,
    val artistSlug: String?,
    /** A music-video id for the song, when one is known. */
    val videoId: String?,
)

/** One external link of a station: [platform] ("website", "instagram"…), an optional [label], the [url]. */
data class StationSocial(val platform: String, val label: String?, val url: String)

/** A station's info page: the directory [station] and what the detail sheet shows about it. */
data class StationRecord(
    val station: CatalogStation,
    val language: String?,
    /** The place as the directory labels it ("Berlin, Germany"). */
    val placeLabel: String?,
    val frequency: String?,
    val callSign: String?,
    /** Stream bitrate in kbps. */
    val bitrate: Int?,
    val description: String?,
    val website: String?,
    val socials: List<StationSocial>,
)

/** A station like this one, for the "more like this" rows; [meta] may be empty. */
data class RelatedStation(val slug: String, val name: String, val logo: String?, val meta: String)

/** A station's profile: its own text, resolved place, genres, related stations and known songs. */
data class StationProfileView(
    val about: String?,
    val locationLabel: String?,
    val genres: List<String>,
    val related: List<RelatedStation>,
    val nowPlaying: TrackRow?,
    val recent: List<TrackRow>,
)

/** A station's live state: the song [onAir] now (null between songs) and the songs just played. */
data class StationLiveView(val onAir: TrackRow?, val recent: List<TrackRow>)

/** The station pages that are cached apart. */
enum class StationLeg(val wire: String) { INFO("info"), PROFILE("profile"), LIVE("live") }

private val SLUG = Regex("^[A-Za-z0-9]+(?:[-_][A-Za-z0-9]+)*$")

/** Whether [slug] can name a station: letters, digits and single inner dashes or underscores, at most 100 characters. */
fun isStationSlug(slug: String): Boolean = slug.length <= 100 && SLUG.matches(slug)

/** The cache key of one station page: `station:<leg>:<arg>`. */
fun stationKey(arg: String, leg: StationLeg): String = "station:${leg.wire}:$arg"

/** The cache key of the info page for a lookup argument (`s/<slug>` or a station id). */
fun stationInfoKey(arg: String): String = stationKey(arg, StationLeg.INFO)

/**
 * The station info page. [arg] is `s/<slug>` (GET `/api/stations/<slug>`) or a station id
 * (GET `/api/stations/id/<id>`); [etag] makes it conditional. Null when [arg] names no station.
 */
fun stationInfoRequest(arg: String, etag: String?): SyncRequest? {
    val path = if (arg.startsWith("s/")) {
        arg.substring(2).takeIf(::isStationSlug)?.let { "/api/stations/${it.lowercase()}" }
    } else {
        arg.takeIf(::isStationSlug)?.let { "/api/stations/id/$it" }
    }
    return path?.let { SyncRequest(null, "GET", it, null, etag, false) }
}

/** The station profile: GET `/api/stations/<slug>/profile`, conditional on [etag]. */
fun stationProfileRequest(slug: String, etag: String?): SyncRequest =
    SyncRequest(null, "GET", "/api/stations/${slug.lowercase()}/profile", null, etag, false)

/** The live state of [station] (its slug or id): GET `/api/stations/<station>/live`; null when it names no station. */
fun stationLiveRequest(station: String): SyncRequest? =
    station.takeIf(::isStationSlug)?.let { SyncRequest(null, "GET", "/api/stations/$it/live", null, null, false) }

/**
 * Reads a station info page: `{"station": {catalog station}, "language", "place", "frequency",
 * "callSign", "bitrate", "description", "website", "socials": [{"platform", "label", "url"}]}`.
 * Null when the body does not parse or has no station.
 */
fun parseStationPage(body: String, origin: String): StationRecord? {
    val o = jsonObjectOf(body) ?: return null
    val station = o.obj("station")?.let { parseCatalogStation(it, origin) } ?: return null
    return StationRecord(
        station = station,
        language = o.str("language"),
        placeLabel = o.str("place"),
        frequency = o.str("frequency"),
        callSign = o.str("callSign"),
        bitrate = o.int("bitrate"),
        description = o.str("description"),
        website = o.str("website"),
        socials = o.objects("socials").mapNotNull { s ->
            val platform = s.str("platform") ?: return@mapNotNull null
            val url = s.str("url") ?: return@mapNotNull null
            StationSocial(platform, s.str("label"), url)
        },
    )
}

/**
 * Reads a station profile: `{"about", "location", "genres": [names], "related": [{"slug", "name",
 * "logo", "meta"}], "nowPlaying": track, "recent": [track]}`, a track being `{"title", "artist",
 * "artwork", "songSlug", "artistSlug", "videoId"}`. Null when the body does not parse.
 */
fun parseStationProfile(body: String, origin: String): StationProfileView? {
    val o = jsonObjectOf(body) ?: return null
    return StationProfileView(
        about = o.str("about"),
        locationLabel = o.str("location"),
        genres = o.strings("genres"),
        related = o.objects("related").mapNotNull { r ->
            val slug = r.str("slug") ?: return@mapNotNull null
            val name = r.str("name") ?: return@mapNotNull null
            RelatedStation(slug, name, absoluteUrl(origin, r.str("logo")), r.str("meta").orEmpty())
        },
        nowPlaying = o.obj("nowPlaying")?.let { trackOf(it, origin) },
        recent = o.objects("recent").mapNotNull { trackOf(it, origin) },
    )
}

/**
 * Reads the live state of [station]: `{"station": id, "onAir": track or null, "recent": [track]}`
 * (tracks as in [parseStationProfile]). Null when the body does not parse, has no `recent` list,
 * or answers for another station.
 */
fun parseStationLive(body: String, origin: String, station: String): StationLiveView? {
    val o = jsonObjectOf(body) ?: return null
    if (!o.hasArray("recent")) return null
    val of = o.str("station")
    if (of != null && !of.equals(station, ignoreCase = true)) return null
    return StationLiveView(o.obj("onAir")?.let { trackOf(it, origin) }, o.objects("recent").mapNotNull { trackOf(it, origin) })
}

private fun trackOf(o: JsonObject, origin: String): TrackRow? {
    val title = o.str("title")?.takeIf { it.isNotBlank() } ?: return null
    return TrackRow(
        title = title,
        artist = o.str("artist"),
        artwork = absoluteUrl(origin, o.str("artwork")),
        songSlug = o.str("songSlug"),
        artistSlug = o.str("artistSlug"),
        videoId = o.str("videoId"),
    )
}

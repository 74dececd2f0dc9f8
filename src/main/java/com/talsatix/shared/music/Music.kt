/*
 * Music: artist pages (the artist, its songs and the stations that play them most), the stations
 * playing an artist live, the live charts by kind and window, and where a song or chart row opens.
 */
package com.talsatix.shared.music

import com.talsatix.shared.catalog.LiveChartRow
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.station.TrackRow
import com.talsatix.shared.station.absoluteUrl
import com.talsatix.shared.station.flag
import com.talsatix.shared.station.hasArray
import com.talsatix.shared.station.int
import com.talsatix.shared.catalog.isCatalogSlug
import com.talsatix.shared.station.jsonObjectOf
import com.talsatix.shared.station.long
import com.talsatix.shared.station.obj
import com.talsatix.shared.station.objects
import com.talsatix.shared.station.str
import com.talsatix.shared.station.strings
import com.talsatix.shared.sync.SyncRequest

/** The artist of an artist page; [liveKey] asks which stations play the artist now. */
data class ArtistRecord(
    val name: String,
    val slug: String,
    val image: String?,
    val genres: List<String>,
    val totalAirplays: Long,
    val stationCount: Int,
    val countryCount: Int,
    val bio: String?,
    val liveKey: String?,
)

/** A station that plays a song most: its [plays] of the song. */
data class TopStation(val id: String, val slug: String, val name: String, val logo: String?, val country: String?, val plays: Long)

/** One song of an artist page with its airplay and top stations. */
data class ArtistSong(
    val slug: String,
    val title: String,
    val artwork: String?,
    val totalAirplays: Long,
    val stationCount: Int,
    val topStations: List<TopStation>,
)

/** An artist page: the artist and its songs, most played first. */
data class ArtistPage(val artist: ArtistRecord, val songs: List<ArtistSong>)

/** A station playing the artist now. */
data class LiveStation(val id: String, val slug: String, val name: String, val logoUrl: String?)

/** What a chart ranks; [wire] is its path word. */
enum class ChartKind(val wire: String) { SONGS("songs"), ARTISTS("artists") }

/** The span a chart counts plays over; [wire] is the `window` parameter. */
enum class ChartWindow(val wire: String) { DAY("day"), WEEK("week") }

/** One chart: its [kind] and rows, ranked. */
data class ChartPage(val kind: ChartKind, val rows: List<LiveChartRow>)

/** The cache key of an artist page. */
fun artistKey(slug: String): String = "artist:$slug"

/** An artist page: GET `/api/artists/<slug>`, conditional on [etag]; null when [slug] is not a slug. */
fun artistPageRequest(slug: String, etag: String?): SyncRequest? =
    slug.takeIf(::isCatalogSlug)?.let { SyncRequest(null, "GET", "/api/artists/$it", null, etag, false) }

/** The stations playing an artist now: GET `/api/artists/live/<key>`; null when [key] is malformed. */
fun artistLiveRequest(key: String): SyncRequest? =
    key.takeIf(::isCatalogSlug)?.let { SyncRequest(null, "GET", "/api/artists/live/$it", null, null, false) }

/**
 * Reads an artist page: `{"artist": {"name", "slug", "image", "genres": [names], "totalAirplays",
 * "stationCount", "countryCount", "bio", "liveKey"}, "songs": [{"slug", "title", "artwork",
 * "totalAirplays", "stationCount", "topStations": [{"id", "slug", "name", "logo", "country",
 * "plays"}]}]}`. Null when it does not parse or has no artist.
 */
fun parseArtistPage(body: String, origin: String): ArtistPage? {
    val o = jsonObjectOf(body) ?: return null
    val a = o.obj("artist") ?: return null
    val slug = a.str("slug") ?: return null
    val artist = ArtistRecord(
        name = a.str("name") ?: slug,
        slug = slug,
        image = absoluteUrl(origin, a.str("image")),
        genres = a.strings("genres"),
        totalAirplays = a.long("totalAirplays") ?: 0,
        stationCount = a.int("stationCount") ?: 0,
        countryCount = a.int("countryCount") ?: 0,
        bio = a.str("bio")?.takeIf { it.isNotBlank() },
        liveKey = a.str("liveKey"),
    )
    val songs = o.objects("songs").mapNotNull { s ->
        val songSlug = s.str("slug") ?: return@mapNotNull null
        ArtistSong(
            slug = songSlug,
            title = s.str("title") ?: songSlug,
            artwork = absoluteUrl(origin, s.str("artwork")),
            totalAirplays = s.long("totalAirplays") ?: 0,
            stationCount = s.int("stationCount") ?: 0,
            topStations = s.objects("topStations").mapNotNull { t ->
                val id = t.str("id") ?: return@mapNotNull null
                val stationSlug = t.str("slug") ?: return@mapNotNull null
                TopStation(id, stationSlug, t.str("name") ?: stationSlug, absoluteUrl(origin, t.str("logo")), t.str("country"), t.long("plays") ?: 0)
            },
        )
    }
    return ArtistPage(artist, songs)
}

/**
 * Reads the stations playing an artist now: `{"key", "stations": [{"id", "slug", "name", "logo"}]}`.
 * Null when it does not parse, has no list, or answers for another key than [key].
 */
fun parseArtistLive(body: String, origin: String, key: String): List<LiveStation>? {
    val o = jsonObjectOf(body) ?: return null
    if (!o.hasArray("stations") || (o.str("key") ?: key) != key) return null
    return o.objects("stations").mapNotNull { s ->
        val id = s.str("id") ?: return@mapNotNull null
        val slug = s.str("slug") ?: return@mapNotNull null
        LiveStation(id, slug, s.str("name") ?: slug, absoluteUrl(origin, s.str("logo")))
    }
}

/** The index of the [song] hint (a song slug or title, any case) among [page]'s songs; -1 when absent or null. */
fun focusIndex(page: ArtistPage, song: String?): Int {
    val hint = song?.trim()?.takeIf { it.isNotEmpty() } ?: return -1
    return page.songs.indexOfFirst { it.slug.equals(hint, ignoreCase = true) || it.title.equals(hint, ignoreCase = true) }
}

/** The cache key of one chart. */
fun chartsKey(kind: ChartKind, window: ChartWindow): String = "charts:${kind.wire}:${window.wire}"

/** A chart: GET `/api/charts/<kind>` with `window`, conditional on [etag]. */
fun chartsRequest(kind: ChartKind, window: ChartWindow, etag: String?): SyncRequest =
    SyncRequest(null, "GET", "/api/charts/${kind.wire}", mapOf("window" to window.wire), etag, false)

/**
 * Reads a chart: `{"kind": "songs"|"artists", "rows": [{"rank", "title", "artist", "artwork",
 * "plays", "isNew", "onAirNow", "songSlug", "artistSlug"}]}`, rows in rank order. Null when it does
 * not parse, the kind is unknown or the rows are missing.
 */
fun parseCharts(body: String, origin: String): ChartPage? {
    val o = jsonObjectOf(body) ?: return null
    val kind = ChartKind.entries.firstOrNull { it.wire == o.str("kind") } ?: return null
    if (!o.hasArray("rows")) return null
    val rows = o.objects("rows").mapNotNull { r ->
        LiveChartRow(
            rank = r.int("rank") ?: return@mapNotNull null,
            title = r.str("title") ?: return@mapNotNull null,
            artist = r.str("artist").orEmpty(),
            artwork = absoluteUrl(origin, r.str("artwork")),
            plays = r.int("plays") ?: 0,
            isNew = r.flag("isNew"),
            onAirNow = r.int("onAirNow") ?: 0,
            songSlug = r.str("songSlug"),
            artistSlug = r.str("artistSlug"),
        )
    }.sortedBy { it.rank }
    return ChartPage(kind, rows)
}

/** Where a chart row opens: its artist's page, focused on the song in a song chart; null without an artist slug. */
fun LiveChartRow.chartTarget(kind: ChartKind): Screen? {
    val artist = artistSlug ?: return null
    return Screen.Artist(artist, if (kind == ChartKind.SONGS) songSlug else null)
}

/** Where a song opens: its artist's page focused on the song; null without an artist slug. */
fun songTarget(songSlug: String?, artistSlug: String?): Screen? =
    artistSlug?.takeIf { it.isNotBlank() }?.let { Screen.Artist(it, songSlug) }

/**
 * Where a played [track] opens: its own slugs, or else those of the song [known] to the station's
 * profile with the same title and artist (any case); null when neither names an artist.
 */
fun linkedSongTarget(track: TrackRow, known: List<TrackRow>): Screen? {
    songTarget(track.songSlug, track.artistSlug)?.let { return it }
    val twin = known.firstOrNull {
        it.artistSlug != null && it.title.trim().equals(track.title.trim(), ignoreCase = true) &&
            it.artist.orEmpty().trim().equals(track.artist.orEmpty().trim(), ignoreCase = true)
    } ?: return null
    return songTarget(twin.songSlug, twin.artistSlug)
}

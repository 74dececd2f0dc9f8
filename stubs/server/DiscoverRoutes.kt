/*
 * Stands in for the server's discovery answers: search with facets, sort and paging; the radio,
 * podcast and audiobook hubs; genre, country and network windows; stations near a point; charts,
 * artist pages and who plays an artist now; the radio guide by day; station info, profile and live
 * state; collections. Everything is computed from stubs/seed/catalog.json and discover.json.
 * Personal feeds (follow by URL or OPML, list, remove, refresh, page) are kept in memory per
 * account; a feed's episodes are made up from its URL. What a station plays is a fixed rotation
 * over the seed's songs (songs of the station's genre twice, then every song), one song per half
 * hour, so the same seed always gives the same answers.
 */
package com.talsatix.stubs.server

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.util.Locale
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/** The discovery routes. */
object DiscoverRoutes : StubRoutes {
    private const val DAY_SLOTS = 48
    private const val WEEK_SLOTS = 336
    private const val GENRE_PAGE = 10
    private const val HUB_PAGE = 20
    private const val SEARCH_PAGE = 20

    override fun answer(req: StubRequest, seed: Seed): StubAnswer? {
        if (req.path.startsWith("/api/personal-feeds")) return personalFeeds(req, seed)
        if (req.method != "GET" || !req.path.startsWith("/api/")) return null
        val s = Data(seed.json("catalog").jsonObject, seed.json("discover").jsonObject)
        val p = req.path.removePrefix("/api/").trimEnd('/').split('/')
        val q = req.query
        val body: JsonElement? = when {
            p == listOf("search") -> search(s, q)
            p == listOf("browse", "radio") -> radioHub(s)
            p == listOf("browse", "countries") -> countries(s)
            p.size == 3 && p[0] == "browse" && p[1] == "genres" -> genrePage(s, p[2], q.int("page") ?: 1)
            p.size == 4 && p[0] == "browse" && p[1] == "countries" && p[3] == "stations" -> countryWindow(s, p[2], q)
            p == listOf("browse", "podcasts") -> hub(s, podcasts = true, q)
            p == listOf("browse", "books") -> hub(s, podcasts = false, q)
            p.size == 2 && p[0] == "networks" -> network(s, p[1])
            p == listOf("nearby") -> nearby(s, q)
            p.size == 2 && p[0] == "charts" -> charts(s, p[1], q["window"] ?: "day")
            p.size == 3 && p[0] == "artists" && p[1] == "live" -> artistLive(s, p[2])
            p.size == 2 && p[0] == "artists" -> artistPage(s, p[1])
            p == listOf("radio-guide") -> q.int("day")?.takeIf { it in 0..6 }?.let { guide(s, it) }
            p.size == 3 && p[0] == "stations" && p[1] == "id" -> s.stations.find { it.text("id") == p[2] }?.let { stationInfo(s, it) }
            p.size == 2 && p[0] == "stations" && p[1] != "snapshot" -> s.stationBySlug(p[1])?.let { stationInfo(s, it) }
            p.size == 3 && p[0] == "stations" && p[2] == "profile" -> s.stationBySlug(p[1])?.let { profile(s, it) }
            p.size == 3 && p[0] == "stations" && p[2] == "live" -> live(s, p[1])
            p == listOf("collections") -> collectionsHub(s)
            p.size == 2 && p[0] == "collections" -> collection(s, p[1])
            else -> return null
        }
        return body?.let { StubAnswer.json(it) } ?: StubAnswer.status(404)
    }

    // ── seed access ─────────────────────────────────────────────────────────

    private fun Map<String, String>.int(name: String): Int? = this[name]?.toIntOrNull()

    private fun JsonElement?.text(name: String): String? = ((this as? JsonObject)?.get(name) as? JsonPrimitive)?.contentOrNull

    private fun JsonElement?.objs(name: String): List<JsonObject> =
        ((this as? JsonObject)?.get(name) as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }

    private fun JsonElement?.texts(name: String): List<String> =
        ((this as? JsonObject)?.get(name) as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.contentOrNull }

    /** A song of the seed with its artist. */
    private class Song(val artist: JsonObject, val song: JsonObject) {
        val slug: String get() = song["slug"].let { (it as JsonPrimitive).content }
    }

    /** The two seed files and what follows from them. */
    private class Data(val c: JsonObject, val d: JsonObject) {
        val stations = c.objs("stations")
        val podcasts = c.objs("podcasts")
        val books = c.objs("books")
        val artists = c.objs("artists")
        val genres = c.objs("genres")
        val songs = artists.flatMap { a -> a.objs("songs").map { Song(a, it) } }
        val talk = d.texts("talkGenres").toSet()

        fun stationBySlug(slug: String) = stations.find { it.text("slug").equals(slug, ignoreCase = true) }

        fun popularity(id: String?): Int = (d.jsonObject["popularity"] as? JsonObject)?.get(id ?: "")
            ?.let { (it as? JsonPrimitive)?.intOrNull } ?: 0

        fun facts(id: String?): JsonObject? = (d["stationFacts"] as? JsonObject)?.get(id ?: "") as? JsonObject

        fun countryName(code: String?): String? = c.objs("countries").find { it.text("id") == code }?.text("name")

        fun languageCode(country: String?): String? = (d["countryLanguages"] as? JsonObject).text(country ?: "")

        fun genreSlug(name: String?): String? = genres.find { it.text("name").equals(name, true) || it.text("slug") == name }?.text("slug")
            ?: name?.lowercase()

        fun genreName(slug: String?): String = genres.find { it.text("slug") == slug }?.text("name")
            ?: slug.orEmpty().replaceFirstChar { it.uppercase() }

        /** Station [i]'s play list: the songs of its genre twice, then every song; empty for a talk station. */
        private val playlists = stations.map { st ->
            val g = st.text("genre")
            if (g in talk) emptyList() else songs.filter { so -> genreSlug(g) in so.artist.texts("genres") }.let { it + it } + songs
        }

        /** What station [i] played [t] half hours ago (0 = now); null for a talk station. */
        fun played(i: Int, t: Int): Song? = playlists[i].takeIf { it.isNotEmpty() }?.let { it[(i * 3 + t) % it.size] }

        /** Plays of each song on each station over the last [slots] half hours: station index -> song slug -> plays. */
        fun plays(slots: Int): List<Map<String, Int>> = stations.indices.map { i ->
            val m = HashMap<String, Int>()
            for (t in 0 until slots) played(i, t)?.let { m.merge(it.slug, 1, Int::plus) }
            m
        }
    }

    private fun JsonObject.with(vararg extra: Pair<String, JsonElement>): JsonObject = JsonObject(this + extra)

    private fun str(v: String?): JsonElement = v?.let { JsonPrimitive(it) } ?: JsonNull

    private fun stationOut(s: Data, st: JsonObject): JsonObject =
        if (st.text("codec") != null) st else st.with("codec" to str(s.facts(st.text("id")).text("codec")))

    private fun track(so: Song?): JsonElement = so?.let {
        buildJsonObject {
            put("title", it.song.text("title"))
            put("artist", it.artist.text("name"))
            put("artwork", it.song.text("artwork"))
            put("songSlug", it.slug)
            put("artistSlug", it.artist.text("slug"))
            put("videoId", JsonNull)
        }
    } ?: JsonNull

    private fun place(s: Data, st: JsonObject): String? =
        listOfNotNull(st.text("city"), s.countryName(st.text("country"))).joinToString(", ").ifEmpty { null }

    private fun latestEpisode(p: JsonObject): JsonObject? =
        p.objs("episodes").maxByOrNull { it.text("publishedAt").orEmpty() }
            ?.let { e -> JsonObject(e.filterKeys { it in setOf("id", "slug", "title", "image", "publishedAt", "durationS", "media") }) }

    private fun podcastOut(p: JsonObject): JsonObject =
        JsonObject(p.filterKeys { it != "episodes" }).with("latestEpisode" to (latestEpisode(p) ?: JsonNull))

    private fun bookOut(b: JsonObject): JsonObject = JsonObject(b.filterKeys { it != "chapters" })

    private fun <T> window(list: List<T>, page: Int, size: Int): Pair<List<T>, Boolean> =
        list.drop((page - 1).coerceAtLeast(0) * size).take(size) to (page * size < list.size)

    // ── search ──────────────────────────────────────────────────────────────

    private class Hit(val kind: String, val o: JsonObject, val country: String?, val genre: String?, val language: String?, val newest: String?)

    private fun search(s: Data, q: Map<String, String>): JsonElement? {
        val text = q["q"]?.trim()?.lowercase()?.takeIf { it.isNotEmpty() } ?: return null
        val tab = q["tab"] ?: "all"
        val hits = buildList {
            if (tab == "all" || tab == "radio") s.stations.forEach {
                add(Hit("station", it, it.text("country"), s.genreSlug(it.text("genre")), s.languageCode(it.text("country")), null))
            }
            if (tab == "all" || tab == "podcast") s.podcasts.forEach {
                add(Hit("podcast", it, null, it.text("genre"), it.text("language"), latestEpisode(it).text("publishedAt")))
            }
            if (tab == "all") s.books.forEach { add(Hit("book", it, null, it.text("genre"), it.text("language"), null)) }
        }.filter { h ->
            val fields = listOf("name", "title", "author", "genre", "city").mapNotNull { h.o.text(it)?.lowercase() } +
                listOfNotNull(s.countryName(h.country)?.lowercase())
            fields.any { text in it }
        }
        val verified = s.d.texts("verified").toSet()
        val narrowed = hits.filter { h ->
            (q["verified"] != "1" || h.o.text("id") in verified) &&
                (q["country"] == null || h.country == q["country"]) &&
                (q["genre"] == null || h.genre == q["genre"]) &&
                (q["language"] == null || h.language == q["language"])
        }
        val title = { h: Hit -> (h.o.text("name") ?: h.o.text("title")).orEmpty().lowercase() }
        val sorted = when (q["sort"]) {
            "popular" -> narrowed.sortedByDescending { s.popularity(it.o.text("id")) }
            "newest" -> narrowed.sortedWith(compareByDescending<Hit> { it.newest.orEmpty() }.thenByDescending { s.popularity(it.o.text("id")) })
            else -> narrowed.sortedWith(
                compareBy<Hit> { if (title(it).startsWith(text)) 0 else if (text in title(it)) 1 else 2 }
                    .thenByDescending { s.popularity(it.o.text("id")) },
            )
        }
        val page = q.int("page")?.coerceAtLeast(1) ?: 1
        val limit = q.int("limit")?.coerceIn(1, 50) ?: SEARCH_PAGE
        val (rows, _) = window(sorted, page, limit)
        fun facet(values: List<Pair<String, String>>) = buildJsonArray {
            values.groupingBy { it }.eachCount().entries.sortedByDescending { it.value }.forEach { (v, n) ->
                add(buildJsonObject { put("label", v.second); put("value", v.first); put("count", n) })
            }
        }
        return buildJsonObject {
            put("total", sorted.size)
            put("rows", buildJsonArray {
                rows.forEach { h ->
                    val o = h.o
                    add(buildJsonObject {
                        put("kind", h.kind)
                        put("id", o.text("id"))
                        put("slug", o.text("slug"))
                        put("title", o.text("name") ?: o.text("title"))
                        put("image", o.text("logo") ?: o.text("image") ?: o.text("cover"))
                        put("meta", if (h.kind == "station") listOfNotNull(o.text("genre"), o.text("city")).joinToString(" · ") else o.text("author"))
                        put("sitePath", when (h.kind) { "station" -> "/radio/"; "podcast" -> "/podcast/"; else -> "/audiobook/" } + o.text("slug"))
                        put("verified", o.text("id") in verified)
                    })
                }
            })
            put("facets", buildJsonObject {
                put("country", facet(hits.mapNotNull { h -> h.country?.let { it to (s.countryName(it) ?: it) } }))
                put("genre", facet(hits.mapNotNull { h -> h.genre?.let { it to s.genreName(it) } }))
                put("language", facet(hits.mapNotNull { h -> h.language?.let { it to Locale.forLanguageTag(it).getDisplayLanguage(Locale.ENGLISH) } }))
            })
        }
    }

    // ── radio browsing ──────────────────────────────────────────────────────

    private fun genreChips(s: Data, except: String? = null) = buildJsonArray {
        s.genres.map { g -> g to s.stations.count { s.genreSlug(it.text("genre")) == g.text("slug") } }
            .filter { (g, n) -> n > 0 && g.text("slug") != except }
            .sortedByDescending { it.second }
            .forEach { (g, n) -> add(buildJsonObject { put("name", g.text("name")); put("slug", g.text("slug")); put("count", n) }) }
    }

    private fun radioHub(s: Data): JsonElement = buildJsonObject {
        val order = s.d.texts("trendingStations")
        put("trending", buildJsonArray {
            order.mapNotNull { id -> s.stations.find { it.text("id") == id } }.take(20).forEach { add(stationOut(s, it)) }
        })
        put("genres", genreChips(s))
    }

    private fun countries(s: Data): JsonElement = buildJsonObject {
        put("countries", buildJsonArray {
            s.c.objs("countries").forEach { k ->
                add(buildJsonObject {
                    put("id", k.text("id"))
                    put("name", k.text("name"))
                    put("code", k.text("code"))
                    put("stationCount", s.stations.count { it.text("country") == k.text("id") })
                    put("region", s.c.objs("regions").find { it.text("id") == k.text("region") }?.text("name").orEmpty())
                })
            }
        })
    }

    private fun byPopularity(s: Data, list: List<JsonObject>) = list.sortedByDescending { s.popularity(it.text("id")) }

    private fun genrePage(s: Data, slug: String, page: Int): JsonElement? {
        val g = s.genres.find { it.text("slug") == slug } ?: return null
        val all = byPopularity(s, s.stations.filter { s.genreSlug(it.text("genre")) == slug })
        val (rows, more) = window(all, page, GENRE_PAGE)
        return buildJsonObject {
            put("name", g.text("name"))
            put("slug", slug)
            put("stationCount", all.size)
            put("page", page)
            put("hasNext", more)
            put("stations", buildJsonArray { rows.forEach { add(stationOut(s, it)) } })
            put("related", JsonArray(genreChips(s, except = slug).take(4)))
        }
    }

    private fun countryWindow(s: Data, id: String, q: Map<String, String>): JsonElement? {
        if (s.c.objs("countries").none { it.text("id") == id }) return null
        val all = byPopularity(s, s.stations.filter { it.text("country") == id })
        val from = q["cursor"]?.removePrefix("o:")?.toIntOrNull() ?: 0
        val limit = q.int("limit")?.coerceIn(1, 100) ?: 30
        val rows = all.drop(from).take(limit)
        return buildJsonObject {
            put("stations", buildJsonArray { rows.forEach { add(stationOut(s, it)) } })
            put("total", all.size)
            put("nextCursor", if (from + limit < all.size) "o:${from + limit}" else null)
        }
    }

    // ── podcast and audiobook hubs, networks ────────────────────────────────

    private fun hub(s: Data, podcasts: Boolean, q: Map<String, String>): JsonElement? {
        val items = if (podcasts) s.podcasts else s.books
        val tab = q["tab"] ?: return null
        val filter = q["filter"]
        val page = q.int("page")?.coerceAtLeast(1) ?: 1
        val facet = when (tab) { "genres" -> "genre"; "languages" -> "language"; else -> null }
        val list = if (podcasts) "shows" else "books"
        val out = { o: JsonObject -> if (podcasts) podcastOut(o) else bookOut(o) }
        if (facet != null && filter == null) {
            return buildJsonObject {
                put("rows", buildJsonArray {
                    items.groupingBy { it.text(facet).orEmpty() }.eachCount().entries.sortedByDescending { it.value }.forEach { (key, n) ->
                        add(buildJsonObject {
                            put("key", key)
                            put("name", if (facet == "genre") s.genreName(key) else Locale.forLanguageTag(key).getDisplayLanguage(Locale.ENGLISH))
                            put("count", n)
                        })
                    }
                })
            }
        }
        val chosen = when {
            facet != null -> items.filter { it.text(facet) == filter }
            else -> (s.d[if (podcasts) "podcastTabs" else "bookTabs"] as? JsonObject).texts(tab)
                .mapNotNull { id -> items.find { it.text("id") == id } }
                .ifEmpty { return null }
        }
        val (rows, more) = window(chosen, page, HUB_PAGE)
        return buildJsonObject {
            put(list, buildJsonArray { rows.forEach { add(out(it)) } })
            put("heading", if (facet == "genre") s.genreName(filter) else filter?.let { Locale.forLanguageTag(it).getDisplayLanguage(Locale.ENGLISH) })
            put("total", chosen.size)
            put("hasNext", more)
        }
    }

    private fun networkSlugOf(author: String): String =
        author.lowercase().replace(Regex("[^\\p{L}\\p{N}]+"), "-").trim('-')

    private fun network(s: Data, slug: String): JsonElement? {
        val shows = s.podcasts.filter { networkSlugOf(it.text("author").orEmpty()) == slug }
        if (shows.isEmpty()) return null
        return buildJsonObject {
            put("name", shows.first().text("author"))
            put("shows", buildJsonArray { shows.take(50).forEach { add(podcastOut(it)) } })
            put("showCount", shows.size)
            put("episodeCount", shows.sumOf { it.objs("episodes").size })
            put("website", (s.d["networkSites"] as? JsonObject).text(slug))
            put("truncated", shows.size > 50)
        }
    }

    // ── nearby ──────────────────────────────────────────────────────────────

    private fun km(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val r = Math.toRadians(1.0)
        val a = sin((lat2 - lat1) * r / 2).pow(2) + cos(lat1 * r) * cos(lat2 * r) * sin((lng2 - lng1) * r / 2).pow(2)
        return 2 * 6371.0 * asin(sqrt(a))
    }

    private fun nearby(s: Data, q: Map<String, String>): JsonElement {
        val lat = q["lat"]?.toDoubleOrNull()
        val lng = q["lng"]?.toDoubleOrNull()
        val home = s.d.text("homeCountry")
        val rows: List<Pair<JsonObject, Double?>> = if (lat != null && lng != null) {
            s.stations.mapNotNull { st ->
                val sl = (st["lat"] as? JsonPrimitive)?.doubleOrNull ?: return@mapNotNull null
                val sg = (st["lng"] as? JsonPrimitive)?.doubleOrNull ?: return@mapNotNull null
                st to km(lat, lng, sl, sg)
            }.sortedBy { it.second }
        } else {
            byPopularity(s, s.stations.filter { it.text("country") == home }).map { it to null }
        }
        val from = q["cursor"]?.removePrefix("o:")?.toIntOrNull() ?: 0
        val limit = q.int("limit")?.coerceIn(1, 60) ?: 12
        return buildJsonObject {
            put("basis", if (lat != null && lng != null) "point" else "country")
            put("stations", buildJsonArray {
                rows.drop(from).take(limit).forEach { (st, d) ->
                    add(buildJsonObject {
                        put("station", stationOut(s, st))
                        put("match", if (d != null) "distance" else "country")
                        put("distanceKm", d?.let { Math.round(it * 10) / 10.0 })
                    })
                }
            })
            put("nextCursor", if (from + limit < rows.size) "o:${from + limit}" else null)
        }
    }

    // ── music ───────────────────────────────────────────────────────────────

    private fun charts(s: Data, kind: String, window: String): JsonElement? {
        val plays = s.plays(if (window == "week") WEEK_SLOTS else DAY_SLOTS)
        val onAir = s.stations.indices.mapNotNull { s.played(it, 0)?.slug }
        val isNew = s.d.texts("newSongs").toSet()
        val count = { slug: String -> plays.sumOf { it[slug] ?: 0 } }
        val rows = when (kind) {
            "songs" -> s.songs.map { so ->
                buildJsonObject {
                    put("title", so.song.text("title")); put("artist", so.artist.text("name")); put("artwork", so.song.text("artwork"))
                    put("plays", count(so.slug)); put("isNew", so.slug in isNew); put("onAirNow", onAir.count { it == so.slug })
                    put("songSlug", so.slug); put("artistSlug", so.artist.text("slug"))
                }
            }
            "artists" -> s.artists.map { a ->
                val mine = a.objs("songs").mapNotNull { it.text("slug") }
                buildJsonObject {
                    put("title", a.text("name")); put("artist", a.text("name")); put("artwork", a.text("image"))
                    put("plays", mine.sumOf(count)); put("isNew", mine.any { it in isNew }); put("onAirNow", onAir.count { it in mine })
                    put("songSlug", null); put("artistSlug", a.text("slug"))
                }
            }
            else -> return null
        }.filter { (it["plays"] as JsonPrimitive).intOrNull!! > 0 }
            .sortedWith(compareByDescending<JsonObject> { (it["plays"] as JsonPrimitive).intOrNull }.thenBy { it.text("title") })
        return buildJsonObject {
            put("kind", kind)
            put("rows", JsonArray(rows.mapIndexed { i, r -> r.with("rank" to JsonPrimitive(i + 1)) }))
        }
    }

    private fun artistPage(s: Data, slug: String): JsonElement? {
        val a = s.artists.find { it.text("slug") == slug } ?: return null
        val plays = s.plays(WEEK_SLOTS)
        val mine = a.objs("songs")
        val stationsOf = { song: String -> s.stations.indices.filter { (plays[it][song] ?: 0) > 0 } }
        val all = mine.flatMap { stationsOf(it.text("slug").orEmpty()) }.toSet()
        return buildJsonObject {
            put("artist", buildJsonObject {
                put("name", a.text("name")); put("slug", slug); put("image", a.text("image"))
                put("genres", buildJsonArray { a.texts("genres").forEach { add(JsonPrimitive(s.genreName(it))) } })
                put("totalAirplays", mine.sumOf { so -> plays.sumOf { it[so.text("slug")] ?: 0 } })
                put("stationCount", all.size)
                put("countryCount", all.mapNotNull { s.stations[it].text("country") }.toSet().size)
                put("bio", a.text("bio"))
                put("liveKey", slug)
            })
            put("songs", buildJsonArray {
                mine.map { so -> so to plays.sumOf { it[so.text("slug")] ?: 0 } }.sortedByDescending { it.second }.forEach { (so, total) ->
                    val song = so.text("slug").orEmpty()
                    add(buildJsonObject {
                        put("slug", song); put("title", so.text("title")); put("artwork", so.text("artwork"))
                        put("totalAirplays", total); put("stationCount", stationsOf(song).size)
                        put("topStations", buildJsonArray {
                            stationsOf(song).sortedByDescending { plays[it][song] ?: 0 }.take(3).forEach { i ->
                                val st = s.stations[i]
                                add(buildJsonObject {
                                    put("id", st.text("id")); put("slug", st.text("slug")); put("name", st.text("name"))
                                    put("logo", st.text("logo")); put("country", s.countryName(st.text("country"))); put("plays", plays[i][song] ?: 0)
                                })
                            }
                        })
                    })
                }
            })
        }
    }

    private fun artistLive(s: Data, key: String): JsonElement? {
        if (s.artists.none { it.text("slug") == key }) return null
        return buildJsonObject {
            put("key", key)
            put("stations", buildJsonArray {
                s.stations.forEachIndexed { i, st ->
                    if (s.played(i, 0)?.artist?.text("slug") == key) add(buildJsonObject {
                        put("id", st.text("id")); put("slug", st.text("slug")); put("name", st.text("name")); put("logo", st.text("logo"))
                    })
                }
            })
        }
    }

    // ── radio guide ─────────────────────────────────────────────────────────

    private fun guide(s: Data, day: Int): JsonElement {
        val zone = ZoneId.of(s.d.text("guideZone") ?: "UTC")
        val date = LocalDate.now(zone).plusDays(day.toLong())
        return buildJsonObject {
            put("day", day)
            put("date", date.toString())
            put("zone", zone.id)
            put("entries", buildJsonArray {
                s.d.objs("guide").filter { g -> date.dayOfWeek.value.toString() in g.texts("days") }.forEach { g ->
                    val st = s.stations.find { it.text("id") == g.text("station") } ?: return@forEach
                    val start = date.atTime(LocalTime.parse(g.text("start"))).atZone(zone)
                    val end = start.plusMinutes(g.text("minutes")?.toLong() ?: 60)
                    add(buildJsonObject {
                        put("id", g.text("id")); put("title", g.text("title")); put("host", g.text("host")); put("image", g.text("image"))
                        put("station", buildJsonObject {
                            put("id", st.text("id")); put("slug", st.text("slug")); put("name", st.text("name")); put("logo", st.text("logo"))
                            put("stream", st.text("stream"))
                        })
                        put("airings", buildJsonArray {
                            add(buildJsonObject { put("start", start.toInstant().toString()); put("end", end.toInstant().toString()) })
                        })
                    })
                }
            })
        }
    }

    // ── station pages ───────────────────────────────────────────────────────

    private fun stationInfo(s: Data, st: JsonObject): JsonElement {
        val f = s.facts(st.text("id"))
        return buildJsonObject {
            put("station", stationOut(s, st))
            put("language", s.languageCode(st.text("country"))?.let { Locale.forLanguageTag(it).getDisplayLanguage(Locale.ENGLISH) })
            put("place", place(s, st))
            put("frequency", f.text("frequency"))
            put("callSign", f.text("callSign"))
            put("bitrate", f.text("bitrate")?.toIntOrNull())
            put("description", f.text("description"))
            put("website", f.text("website"))
            put("socials", JsonArray(f.objs("socials")))
        }
    }

    private fun profile(s: Data, st: JsonObject): JsonElement {
        val i = s.stations.indexOf(st)
        val genre = st.text("genre")
        val related = (s.stations.filter { it != st && it.text("genre") == genre } +
            s.stations.filter { it != st && it.text("genre") != genre && it.text("country") == st.text("country") }).take(6)
        val recent = (1..5).mapNotNull { s.played(i, it) }
        return buildJsonObject {
            put("about", s.facts(st.text("id")).text("description") ?: "${st.text("name")} plays ${genre.orEmpty().lowercase()} from ${st.text("city")}.")
            put("location", place(s, st))
            put("genres", buildJsonArray {
                (listOfNotNull(genre) + recent.flatMap { so -> so.artist.texts("genres").map(s::genreName) }).distinct().take(4).forEach { add(JsonPrimitive(it)) }
            })
            put("related", buildJsonArray {
                related.forEach { r ->
                    add(buildJsonObject {
                        put("slug", r.text("slug")); put("name", r.text("name")); put("logo", r.text("logo"))
                        put("meta", listOfNotNull(r.text("genre"), r.text("city")).joinToString(" · "))
                    })
                }
            })
            put("nowPlaying", track(s.played(i, 0)))
            put("recent", JsonArray(recent.map(::track)))
        }
    }

    private fun live(s: Data, station: String): JsonElement? {
        val i = s.stations.indexOfFirst { it.text("id") == station || it.text("slug").equals(station, true) }
        if (i < 0) return null
        return buildJsonObject {
            put("station", station)
            put("onAir", track(s.played(i, 0)))
            put("recent", JsonArray((1..5).mapNotNull { s.played(i, it) }.map(::track)))
        }
    }

    // ── collections ─────────────────────────────────────────────────────────

    private fun card(c: JsonObject): JsonObject =
        JsonObject(c.filterKeys { it != "items" }).with("itemCount" to JsonPrimitive(c.objs("items").size))

    private fun collectionsHub(s: Data): JsonElement =
        buildJsonObject { put("cards", JsonArray(s.d.objs("collections").map(::card))) }

    private fun collection(s: Data, slug: String): JsonElement? {
        val c = s.d.objs("collections").find { it.text("slug") == slug } ?: return null
        return buildJsonObject {
            put("card", card(c))
            put("items", buildJsonArray {
                c.objs("items").forEach { item ->
                    val ref = item.text("ref")
                    val type = item.text("type")
                    val o: JsonObject = when (type) {
                        "station" -> s.stations.find { it.text("id") == ref }?.let {
                            buildJsonObject {
                                put("name", it.text("name")); put("subtitle", listOfNotNull(it.text("genre"), it.text("city")).joinToString(" · "))
                                put("image", it.text("logo")); put("slug", it.text("slug"))
                            }
                        }
                        "podcast" -> s.podcasts.find { it.text("id") == ref }?.let {
                            buildJsonObject { put("name", it.text("title")); put("subtitle", it.text("author")); put("image", it.text("image")); put("slug", it.text("slug")) }
                        }
                        "episode" -> s.podcasts.firstNotNullOfOrNull { p -> p.objs("episodes").find { it.text("id") == ref }?.let { p to it } }?.let { (p, e) ->
                            buildJsonObject {
                                put("name", e.text("title")); put("subtitle", p.text("title")); put("image", e.text("image"))
                                put("slug", e.text("slug")); put("podcastSlug", p.text("slug"))
                            }
                        }
                        "book" -> s.books.find { it.text("id") == ref }?.let {
                            buildJsonObject { put("name", it.text("title")); put("subtitle", it.text("author")); put("image", it.text("cover")); put("slug", it.text("slug")) }
                        }
                        "artist" -> s.artists.find { it.text("id") == ref }?.let {
                            buildJsonObject { put("name", it.text("name")); put("subtitle", it.texts("genres").joinToString(" · ", transform = s::genreName)); put("image", it.text("image")); put("slug", it.text("slug")) }
                        }
                        else -> null
                    } ?: return@forEach
                    add(o.with("id" to JsonPrimitive("${type}:$ref"), "type" to JsonPrimitive(type), "note" to str(item.text("note"))))
                }
            })
        }
    }

    // ── personal feeds ──────────────────────────────────────────────────────

    private const val PERSONAL_LIMIT = 20
    private const val OPML_MAX_BYTES = 200_000

    private fun error(status: Int, code: String) = StubAnswer.json(buildJsonObject { put("error", code) }, status)

    /** The account's personal feeds: feed id -> its URL. */
    private fun feedsOf(seed: Seed, account: String): MutableMap<String, String> =
        seed.state("personalFeeds") { java.util.concurrent.ConcurrentHashMap<String, MutableMap<String, String>>() }
            .getOrPut(account) { java.util.Collections.synchronizedMap(LinkedHashMap()) }

    private fun feedId(url: String): String =
        java.security.MessageDigest.getInstance("SHA-256").digest(url.toByteArray()).take(5).joinToString("") { "%02x".format(it) }

    private fun feedTitle(url: String): String =
        url.substringAfter("://").trimEnd('/').substringAfterLast('/').substringBefore('.').replace('-', ' ')
            .replaceFirstChar { it.uppercase() }.ifEmpty { url.substringAfter("://").substringBefore('/') }

    /** Follows [url] for [account]: a catalogue show (`…/podcast/<slug>`) or a private feed; an error answer when refused. */
    private fun follow(s: Data, seed: Seed, account: String, url: String): Pair<JsonObject?, StubAnswer?> {
        val u = url.trim()
        if (!Regex("^https?://[^\\s/]+(/\\S*)?$").matches(u)) return null to error(400, "INVALID_FEED_URL")
        if ('@' in u.substringAfter("://").substringBefore('/')) return null to error(400, "FEED_URL_CREDENTIALS")
        s.podcasts.find { u.trimEnd('/').endsWith("/podcast/" + it.text("slug")) }?.let { p ->
            val shows = seed.state("personalShows") { java.util.concurrent.ConcurrentHashMap<String, MutableSet<String>>() }
                .getOrPut(account) { java.util.concurrent.ConcurrentHashMap.newKeySet() }
            val already = !shows.add(p.text("id").orEmpty())
            return buildJsonObject { put("kind", "show"); put("id", p.text("id")); put("slug", p.text("slug")); put("title", p.text("title")); put("alreadyFollowed", already) } to null
        }
        val feeds = feedsOf(seed, account)
        val id = feedId(u)
        val already = id in feeds
        if (!already && feeds.size >= PERSONAL_LIMIT) return null to error(409, "PERSONAL_FEED_LIMIT")
        feeds[id] = u
        return buildJsonObject { put("kind", "personal"); put("feedId", id); put("alreadyFollowed", already) } to null
    }

    private fun personalFeeds(req: StubRequest, seed: Seed): StubAnswer {
        val account = req.account ?: return error(401, "SIGNED_OUT")
        val s = Data(seed.json("catalog").jsonObject, seed.json("discover").jsonObject)
        val p = req.path.removePrefix("/api/personal-feeds").trim('/').split('/').filter { it.isNotEmpty() }
        val feeds = feedsOf(seed, account)
        return when {
            req.method == "GET" && p.isEmpty() -> StubAnswer.json(buildJsonObject {
                put("feeds", buildJsonArray {
                    feeds.entries.toList().forEach { (id, url) -> add(buildJsonObject { put("id", id); put("title", feedTitle(url)); put("image", null) }) }
                })
            })
            req.method == "POST" && p.isEmpty() -> {
                val url = kotlinx.serialization.json.Json.runCatching { parseToJsonElement(req.text) }.getOrNull().text("url")
                    ?: return error(400, "INVALID_FEED_URL")
                val (ok, refused) = follow(s, seed, account, url)
                refused ?: StubAnswer.json(ok!!)
            }
            req.method == "POST" && p == listOf("opml") -> {
                if (req.body.size > OPML_MAX_BYTES) return error(413, "OPML_TOO_LARGE")
                val urls = Regex("xmlUrl\\s*=\\s*\"([^\"]*)\"").findAll(req.text).map { it.groupValues[1].replace("&amp;", "&") }.toList()
                if (urls.isEmpty()) return error(400, "INVALID_OPML")
                var added = 0; var already = 0
                val skipped = mutableListOf<String>()
                val shows = mutableListOf<JsonObject>()
                urls.distinct().forEach { url ->
                    val (ok, _) = follow(s, seed, account, url)
                    when {
                        ok == null -> skipped += url
                        ok.text("alreadyFollowed") == "true" -> already++
                        ok.text("kind") == "show" -> shows += ok
                        else -> added++
                    }
                }
                StubAnswer.json(buildJsonObject {
                    put("followed", shows.size); put("addedPrivate", added); put("alreadyFollowed", already)
                    put("skipped", buildJsonArray { skipped.forEach { add(JsonPrimitive(it)) } }); put("duplicates", urls.size - urls.distinct().size)
                    put("shows", JsonArray(shows))
                })
            }
            req.method == "POST" && p == listOf("refresh") ->
                StubAnswer.json(buildJsonObject { put("refreshed", minOf(feeds.size, req.query.int("max") ?: feeds.size)) })
            req.method == "DELETE" && p.size == 1 -> if (feeds.remove(p[0]) != null) StubAnswer.status(204) else error(404, "NOT_FOUND")
            req.method == "GET" && p.size == 2 && p[1] == "page" -> {
                val url = feeds[p[0]] ?: return error(404, "NOT_FOUND")
                val title = feedTitle(url)
                StubAnswer.json(buildJsonObject {
                    put("podcast", buildJsonObject { put("id", "pf:${p[0]}"); put("slug", "pf-${p[0]}"); put("title", title); put("author", url.substringAfter("://").substringBefore('/')) })
                    put("episodes", buildJsonArray {
                        (1..3).forEach { n ->
                            add(buildJsonObject {
                                put("id", "pf:${p[0]}:$n"); put("slug", "pf-${p[0]}-$n"); put("title", "$title #$n")
                                put("publishedAt", LocalDate.of(2026, 12, 1).plusDays(n.toLong()).toString() + "T06:00:00Z")
                                put("durationS", 600 * n); put("media", "/media/personal/${p[0]}/$n.mp3")
                            })
                        }
                    })
                    put("page", 1); put("hasNext", false); put("sort", "newest")
                })
            }
            else -> StubAnswer.status(404)
        }
    }
}

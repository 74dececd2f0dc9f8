/*
 * Stands in for the server's catalogue answers: the home page (hero, shelves, songs on air, chart,
 * country tiles, editorial rows), the clips rail, book pages, surf cards per wave and the offline
 * station snapshot, all computed from stubs/seed/catalog.json (the waves' genres from
 * account.json, which the tune deck reads too). Which song each station plays is a
 * fixed rotation over the seed's songs, so the same seed always gives the same answers.
 */
package com.talsatix.stubs.server

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** The catalogue's routes. */
object CatalogRoutes : StubRoutes {
    override fun answer(req: StubRequest, seed: Seed): StubAnswer? {
        if (req.method != "GET") return null
        val c = seed.json("catalog").jsonObject
        return when {
            req.path == "/api/home" -> StubAnswer.json(home(c))
            req.path == "/api/clips" -> StubAnswer.json(clips(c))
            req.path == "/api/surf" -> surf(c, seed.json("account").jsonObject, req.query)
            req.path == "/api/stations/snapshot" -> StubAnswer.json(buildJsonObject { put("stations", list(c, "stations")) })
            req.path.startsWith("/api/books/") -> book(c, req.path.removePrefix("/api/books/"))
            else -> null
        }
    }

    private fun list(c: JsonObject, key: String): JsonArray = c[key]?.jsonArray ?: JsonArray(emptyList())

    private fun JsonElement.text(key: String): String? = (jsonObject[key] as? JsonPrimitive)?.contentOrNull

    /** Every song with its artist, in seed order. */
    private fun songs(c: JsonObject): List<Pair<JsonObject, JsonObject>> =
        list(c, "artists").flatMap { a -> a.jsonObject["songs"]?.jsonArray.orEmpty().map { a.jsonObject to it.jsonObject } }

    /** The song (with its artist) station number [i] plays now. */
    private fun playing(c: JsonObject, i: Int): Pair<JsonObject, JsonObject> = songs(c).let { it[(i * 5) % it.size] }

    /** How many stations play each song id now. */
    private fun spins(c: JsonObject): Map<String, Int> =
        list(c, "stations").indices.map { playing(c, it).second.text("id")!! }.groupingBy { it }.eachCount()

    private fun home(c: JsonObject): JsonObject {
        val stations = list(c, "stations")
        val spins = spins(c)
        val ranked = songs(c).sortedByDescending { spins[it.second.text("id")] ?: 0 }
        val (topArtist, topSong) = ranked.first()
        val heroStation = stations.indices.first { playing(c, it).second == topSong }
        val podcasts = list(c, "podcasts").map { p ->
            JsonObject(p.jsonObject - "episodes" + ("latestEpisode" to p.jsonObject["episodes"]!!.jsonArray.first()))
        }
        val hotIds = ranked.take(3).map { it.second }
        return buildJsonObject {
            put(
                "hero",
                buildJsonObject {
                    put("rule", "song")
                    put("song", songObject(topArtist, topSong, spins))
                    put("station", stations[heroStation])
                },
            )
            put(
                "shelves",
                buildJsonArray {
                    add(shelf("trending", "stations", stations.take(8)))
                    add(shelf("hot", "stations", stations.filterIndexed { i, _ -> playing(c, i).second in hotIds }))
                    add(shelf("popular_podcasts", "podcasts", podcasts))
                    add(
                        shelf(
                            "most_played_podcasts", "podcasts",
                            podcasts.sortedByDescending { p -> p.jsonObject["latestEpisode"]!!.text("durationS")!!.toLong() },
                        ),
                    )
                    add(shelf("popular_books", "books", list(c, "books").map { JsonObject(it.jsonObject - "chapters") }))
                },
            )
            put(
                "onAir",
                JsonArray(
                    stations.mapIndexed { i, s ->
                        val (artist, song) = playing(c, i)
                        buildJsonObject {
                            put("key", s.text("id"))
                            put("title", song.text("title"))
                            put("artist", artist.text("name"))
                            put("artistSlug", artist.text("slug"))
                            put("artwork", song.text("artwork"))
                        }
                    },
                ),
            )
            put(
                "world",
                JsonArray(
                    list(c, "countries").mapNotNull { country ->
                        val at = stations.indices.filter { stations[it].text("country") == country.text("id") }
                        if (at.isEmpty()) return@mapNotNull null
                        val (artist, song) = playing(c, at.first())
                        buildJsonObject {
                            put("key", country.text("id"))
                            put("label", country.text("name"))
                            put("countryId", country.text("id"))
                            put("stationCount", at.size)
                            put("top", buildJsonObject { put("title", song.text("title")); put("artist", artist.text("name")) })
                        }
                    },
                ),
            )
            put(
                "charts",
                JsonArray(
                    ranked.take(10).mapIndexed { i, (artist, song) ->
                        val on = spins[song.text("id")] ?: 0
                        buildJsonObject {
                            put("rank", i + 1)
                            put("title", song.text("title"))
                            put("artist", artist.text("name"))
                            put("artistSlug", artist.text("slug"))
                            put("songSlug", song.text("slug"))
                            put("artwork", song.text("artwork"))
                            put("plays", on * 24)
                            // The last song of an artist counts as the new one.
                            put("isNew", artist["songs"]!!.jsonArray.last() == song)
                            put("onAirNow", on)
                        }
                    },
                ),
            )
            put("rows", JsonArray(list(c, "rows").map { row(c, it.jsonObject) }))
        }
    }

    /**
     * An editorial row of the seed with its entries drawn from the ids it lists: artists (opening
     * their page), genres (opening the genre) or songs (opening their artist).
     */
    private fun row(c: JsonObject, r: JsonObject): JsonObject {
        fun ids(key: String) = r[key]?.jsonArray.orEmpty().map { it.jsonPrimitive.content }
        val artists = list(c, "artists").map { it.jsonObject }
        val entries = ids("artists").mapNotNull { id -> artists.firstOrNull { it.text("id") == id } }.map { a ->
            buildJsonObject {
                put("title", a.text("name"))
                put("detail", a["genres"]?.jsonArray.orEmpty().joinToString(", ") { it.jsonPrimitive.content })
                put("art", a.text("image"))
                put("path", "/artist/${a.text("slug")}")
            }
        } + ids("genres").mapNotNull { id -> list(c, "genres").firstOrNull { it.text("id") == id } }.map { g ->
            buildJsonObject { put("title", g.text("name")); put("genre", g.text("slug")) }
        } + songs(c).filter { (_, song) -> song.text("id") in ids("songs") }.map { (a, song) ->
            buildJsonObject {
                put("title", song.text("title"))
                put("detail", a.text("name"))
                put("art", song.text("artwork"))
                put("path", "/artist/${a.text("slug")}")
            }
        }
        return JsonObject(r - "artists" - "genres" - "songs" + ("entries" to JsonArray(entries)))
    }

    private fun songObject(artist: JsonObject, song: JsonObject, spins: Map<String, Int>) = buildJsonObject {
        put("title", song.text("title"))
        put("artist", artist.text("name"))
        put("artistSlug", artist.text("slug"))
        put("artwork", song.text("artwork"))
        put("stationCount", spins[song.text("id")] ?: 0)
    }

    private fun shelf(id: String, key: String, items: List<JsonElement>) = buildJsonObject {
        put("id", id)
        put(key, JsonArray(items))
    }

    /** One clip per podcast: the opening 30 seconds of its newest episode. */
    private fun clips(c: JsonObject): JsonObject = buildJsonObject {
        put(
            "clips",
            JsonArray(
                list(c, "podcasts").map { p ->
                    val ep = p.jsonObject["episodes"]!!.jsonArray.first()
                    buildJsonObject {
                        put("code", "${ep.text("id")}-c1")
                        put("title", ep.text("title"))
                        put("show", p.text("title"))
                        put("artwork", p.text("image"))
                        put("durationMs", 30_000)
                    }
                },
            ),
        )
    }

    private fun book(c: JsonObject, slug: String): StubAnswer {
        val b = list(c, "books").firstOrNull { it.text("slug") == slug }?.jsonObject ?: return StubAnswer.status(404)
        val genre = b.text("genre")
        val genres = listOfNotNull(genre).map { g ->
            buildJsonObject { put("slug", g); put("name", g.replaceFirstChar { it.uppercase() }) }
        }
        return StubAnswer.json(JsonObject(b - "genre" + ("genres" to JsonArray(genres))))
    }

    /**
     * Surf cards of a wave: its stations (by the wave's genres, or the country's on roots, with
     * stations in the seed genres first), less those in `exclude`, `liked` and `nope`, at most
     * `limit`. The waves' genres and the country `auto` stands for come from account.json.
     */
    private fun surf(c: JsonObject, a: JsonObject, q: Map<String, String>): StubAnswer {
        val wave = q["wave"] ?: return StubAnswer.status(400)
        val leaning = a["waves"]!!.jsonObject[wave]?.jsonArray?.map { it.jsonPrimitive.content } ?: return StubAnswer.status(400)
        val home = a.text("home_country")!!.lowercase()
        val limit = q["limit"]?.toIntOrNull()?.coerceIn(0, 50) ?: 12
        fun ids(name: String) = q[name]?.split(',')?.filter { it.isNotBlank() }?.toSet() ?: emptySet()
        val out = ids("exclude") + ids("liked") + ids("nope")
        val country = q["country"]?.let { if (it == "auto") home else it.lowercase() }
        val stations = list(c, "stations").map { it.jsonObject }
        val seedGenres = ids("genres").map { it.lowercase() }.toSet() +
            stations.filter { it.text("id") in ids("seeds") }.mapNotNull { it.text("genre")?.lowercase() }
        val cards = stations
            .filter { s -> leaning.isEmpty() || s.text("genre")?.lowercase() in leaning }
            .filter { s -> wave != "roots" || s.text("country") == (country ?: home) }
            .filter { s -> wave != "passport" || s.text("country") != (country ?: home) }
            .let { if (wave == "uncharted") it.reversed() else it }
            .sortedByDescending { it.text("genre")?.lowercase() in seedGenres }
            .filter { it.text("id") !in out }
            .take(limit)
            .map { s ->
                buildJsonObject {
                    put("kind", "station")
                    put("imp", "imp-$wave-${s.text("id")}")
                    put("station", s)
                }
            }
        return StubAnswer.json(buildJsonObject { put("cards", JsonArray(cards)) })
    }
}

/*
 * Stands in for the public station directory's name search (GET /json/stations/search with name,
 * tag, country, limit and hidebroken). It lists the catalogue stations that carry a directory uuid
 * (`rb`) and the "directory" stations of stubs/seed/discover.json, matches name, tag and country
 * the way the directory does (case-insensitive substring), hides broken stations on request, and
 * makes seed paths absolute against this server, as the directory's own URLs are.
 */
package com.talsatix.stubs.server

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/** The station directory's search. */
object DirectoryRoutes : StubRoutes {
    override fun answer(req: StubRequest, seed: Seed): StubAnswer? {
        if (req.method != "GET" || req.path != "/json/stations/search") return null
        fun JsonObject.text(name: String) = (this[name] as? JsonPrimitive)?.contentOrNull.orEmpty()
        val catalog = seed.json("catalog").jsonObject
        val countries = (catalog["countries"] as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }
        // The catalogue's stations that carry a directory uuid are listed too, as the directory knows them.
        val known = (catalog["stations"] as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }.filter { it.text("rb").isNotEmpty() }.map { st ->
            buildJsonObject {
                put("stationuuid", st.text("rb"))
                put("name", st.text("name"))
                put("favicon", st.text("logo"))
                put("tags", st.text("genre").lowercase())
                put("country", countries.find { it.text("id") == st.text("country") }?.text("name").orEmpty())
                put("countrycode", st.text("country").uppercase())
                put("url_resolved", st.text("stream"))
            }
        }
        val all = known + (seed.json("discover").jsonObject["directory"] as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }
        fun matches(value: String, wanted: String?) = wanted.isNullOrBlank() || value.contains(wanted.trim(), ignoreCase = true)
        val limit = req.query["limit"]?.toIntOrNull()?.coerceIn(0, 100_000) ?: 100_000
        val hideBroken = req.query["hidebroken"] == "true"
        val rows = all.filter { s ->
            matches(s.text("name"), req.query["name"]) &&
                (req.query["tag"].isNullOrBlank() || s.text("tags").split(',').any { matches(it, req.query["tag"]) }) &&
                (matches(s.text("country"), req.query["country"]) || s.text("countrycode").equals(req.query["country"], ignoreCase = true)) &&
                (!hideBroken || s.text("lastcheckok") != "0")
        }.take(limit)
        // The directory hands out absolute URLs: seed paths are served by this server.
        val origin = "http://" + (req.headers["host"] ?: "127.0.0.1")
        fun absolute(v: String) = if (v.startsWith("/")) origin + v else v
        return StubAnswer.json(JsonArray(rows.map { s ->
            JsonObject(s + listOf("favicon", "url_resolved").associateWith { JsonPrimitive(absolute(s.text(it))) })
        }))
    }
}

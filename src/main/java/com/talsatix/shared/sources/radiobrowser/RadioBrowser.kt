/*
 * The program's own client of the public station directory: a name search over HTTP (JSON
 * station list), and the directory station as the app shows and opens it.
 */
package com.talsatix.shared.sources.radiobrowser

import com.talsatix.shared.catalog.CatalogStation
import com.talsatix.shared.sources.RB_PREFIX
import com.talsatix.shared.station.str
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import java.io.IOException
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration

/** A directory station: [tags] is the directory's comma-separated tag list, [stream] the resolved stream URL. */
data class RbStation(
    val uuid: String,
    val name: String,
    val logo: String?,
    val tags: String?,
    val country: String?,
    val stream: String?,
) {
    /** This station as a catalogue station kept on the device (id `rb:<uuid>`), its first tag as genre. */
    fun toCatalogStation(): CatalogStation = CatalogStation(
        id = RB_PREFIX + uuid,
        slug = "",
        name = name,
        logo = logo,
        genre = tags?.split(',')?.firstOrNull()?.trim()?.ifEmpty { null },
        country = country,
        stream = stream,
    )
}

/** Why the directory gave no answer: switched [OFF], not reached ([NETWORK]), or a bad [SERVER] answer. */
enum class RbOff { OFF, NETWORK, SERVER }

/** A directory search's outcome. */
sealed class RbAnswer {
    data class Ok(val rows: List<RbStation>) : RbAnswer()
    data class Unavailable(val why: RbOff) : RbAnswer()
}

/**
 * Searches the public station directory at [baseUrl]: GET `<baseUrl>/json/stations/search` with
 * `name`, `limit` and `hidebroken=true`, sending [userAgent] as the directory asks of clients.
 * Blocks, so callers run it off the main thread.
 */
class RadioBrowserSource(
    private val baseUrl: String,
    private val userAgent: String = "DesktopRadioPlayer/1.0",
    private val timeout: Duration = Duration.ofSeconds(8),
    private val client: HttpClient = HttpClient.newBuilder().connectTimeout(timeout).followRedirects(HttpClient.Redirect.NORMAL).build(),
) {
    /** Stations whose name matches [query], at most [limit]. */
    fun search(query: String, limit: Int = 20): RbAnswer {
        val q = URLEncoder.encode(query.trim(), Charsets.UTF_8)
        val uri = try {
            URI.create("${baseUrl.trimEnd('/')}/json/stations/search?name=$q&limit=$limit&hidebroken=true")
        } catch (e: IllegalArgumentException) {
            return RbAnswer.Unavailable(RbOff.OFF)
        }
        val request = HttpRequest.newBuilder(uri).timeout(timeout).header("User-Agent", userAgent).GET().build()
        val response = try {
            client.send(request, HttpResponse.BodyHandlers.ofString())
        } catch (e: IOException) {
            return RbAnswer.Unavailable(RbOff.NETWORK)
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
            return RbAnswer.Unavailable(RbOff.NETWORK)
        }
        if (response.statusCode() != 200) return RbAnswer.Unavailable(RbOff.SERVER)
        return parseRbStations(response.body())?.let { RbAnswer.Ok(it.take(limit)) } ?: RbAnswer.Unavailable(RbOff.SERVER)
    }
}

/**
 * Reads the directory's station list: `[{"stationuuid", "name", "favicon", "tags", "country",
 * "url_resolved"}]`; entries without uuid or name are skipped, blank fields read as null. Null when
 * the body is not a JSON array.
 */
fun parseRbStations(body: String): List<RbStation>? {
    val arr = try {
        Json.parseToJsonElement(body) as? JsonArray
    } catch (e: IllegalArgumentException) {
        null
    } ?: return null
    return arr.mapNotNull { e ->
        val o = e as? JsonObject ?: return@mapNotNull null
        val uuid = o.str("stationuuid")?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
        val name = o.str("name")?.trim()?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
        RbStation(
            uuid, name,
            o.str("favicon")?.takeIf { it.isNotBlank() },
            o.str("tags")?.takeIf { it.isNotBlank() },
            o.str("country")?.takeIf { it.isNotBlank() },
            o.str("url_resolved")?.takeIf { it.isNotBlank() },
        )
    }
}

/*
 * The device's taste: the stations and genres its picks favoured, the wave it tuned, how many
 * signals it gave; the rules that change it, the seeds it lends the surf feed, and its stored JSON.
 */
package com.talsatix.shared.taste

import com.talsatix.shared.catalog.MediaFilter
import java.text.Normalizer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/** A pick on a station: liked, or not for me. */
enum class PickKind { LIKE, NOPE }

/**
 * A tuned wave: its [id] (the wave type), the [media] it plays, the seed [artists] and [genres],
 * the [country] of a roots wave, and when it was sealed ([atMs]).
 */
data class DeviceWave(
    val id: String,
    val media: MediaFilter,
    val artists: List<String>,
    val genres: List<String>,
    val country: String?,
    val atMs: Long,
)

/**
 * The device's taste: liked [stations] (newest first), genre slugs of the likes ([genres]), the
 * tuned wave's [artists], the tuned [wave], and the count of picks made ([signals]).
 */
data class DeviceTaste(
    val stations: List<String> = emptyList(),
    val genres: List<String> = emptyList(),
    val artists: List<String> = emptyList(),
    val wave: DeviceWave? = null,
    val signals: Int = 0,
)

/** The taste of a device that has picked nothing. */
val EMPTY_TASTE = DeviceTaste()

/** What the surf feed asks with: station [seeds], genre slugs and artist keys. */
data class TasteSeeds(val seeds: List<String>, val genres: List<String>, val artists: List<String>)

/** What reading the stored taste gave. */
sealed interface TasteRead {
    data object Empty : TasteRead
    data object Bad : TasteRead
    data class Ok(val taste: DeviceTaste) : TasteRead
}

private const val MAX_STATIONS = 50
private const val MAX_GENRES = 20
private const val SEED_STATIONS = 5
private const val SEED_GENRES = 5
private const val SEED_ARTISTS = 8

/** Picks the surf feed wants before it counts as tuned. */
private const val TUNING_PICKS = 3

/**
 * [taste] after a pick on [stationId]: a like moves the station to the front and adds the genre's
 * slug; a not-for-me drops the station from the likes. Either counts one signal.
 */
fun applyPick(taste: DeviceTaste, kind: PickKind, stationId: String, genre: String?): DeviceTaste = when (kind) {
    PickKind.LIKE -> {
        val slug = genre?.let { genreSlugs(it).firstOrNull() }
        taste.copy(
            stations = (listOf(stationId) + (taste.stations - stationId)).take(MAX_STATIONS),
            genres = if (slug == null) taste.genres else (listOf(slug) + (taste.genres - slug)).take(MAX_GENRES),
            signals = taste.signals + 1,
        )
    }
    PickKind.NOPE -> taste.copy(stations = taste.stations - stationId, signals = taste.signals + 1)
}

/** [taste] with [seed] as its wave; the wave's artists become the taste's artists. */
fun applyWaveSeed(taste: DeviceTaste, seed: DeviceWave): DeviceTaste = taste.copy(wave = seed, artists = seed.artists)

/**
 * The seeds the surf feed asks with: the newest liked stations, the liked genres followed by the
 * wave's, and the wave's artists, each capped.
 */
fun DeviceTaste.tasteSeeds(): TasteSeeds = TasteSeeds(
    seeds = stations.take(SEED_STATIONS),
    genres = (genres + wave?.genres.orEmpty()).distinct().take(SEED_GENRES),
    artists = artists.take(SEED_ARTISTS),
)

/** How many more picks the feed wants after [signals] picks; 0 once it is tuned. */
fun picksLeft(signals: Int): Int = (TUNING_PICKS - signals).coerceAtLeast(0)

/**
 * The URL slugs a genre name may have, best first: "Hip Hop" gives `hip-hop` then `hiphop`; accents
 * are dropped and `&` reads "and". Empty for a name without letters or digits.
 */
fun genreSlugs(name: String): List<String> {
    val plain = Normalizer.normalize(name, Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "")
    val slug = plain.lowercase().replace("&", " and ").replace("'", "")
        .replace(Regex("[^a-z0-9]+"), "-").trim('-')
    if (slug.isEmpty()) return emptyList()
    return listOf(slug, slug.replace("-", "")).distinct()
}

/** The taste as stored JSON (`taste.v1`). */
fun encodeTaste(taste: DeviceTaste): String = buildJsonObject {
    putJsonArray("stations") { taste.stations.forEach { add(JsonPrimitive(it)) } }
    putJsonArray("genres") { taste.genres.forEach { add(JsonPrimitive(it)) } }
    putJsonArray("artists") { taste.artists.forEach { add(JsonPrimitive(it)) } }
    put("signals", taste.signals)
    taste.wave?.let { put("wave", waveJson(it)) }
}.toString()

/**
 * Reads the stored taste `{"stations": [], "genres": [], "artists": [], "signals": 0, "wave": {...}}`:
 * Empty for nothing stored, Bad for text that is not such an object.
 */
fun decodeTaste(raw: String?): TasteRead {
    if (raw.isNullOrBlank()) return TasteRead.Empty
    val o = try {
        Json.parseToJsonElement(raw) as? JsonObject
    } catch (_: Exception) {
        null
    } ?: return TasteRead.Bad
    val wave = o["wave"]?.let { it as? JsonObject ?: return TasteRead.Bad }
    return TasteRead.Ok(
        DeviceTaste(
            stations = strings(o["stations"]) ?: return TasteRead.Bad,
            genres = strings(o["genres"]) ?: return TasteRead.Bad,
            artists = strings(o["artists"]) ?: return TasteRead.Bad,
            wave = wave?.let { waveOf(it) ?: return TasteRead.Bad },
            signals = (o["signals"] as? JsonPrimitive)?.longOrNull?.toInt()?.coerceAtLeast(0) ?: 0,
        ),
    )
}

/** A wave as JSON: `{"id", "media", "artists", "genres", "country", "atMs"}`. */
internal fun waveJson(w: DeviceWave): JsonObject = buildJsonObject {
    put("id", w.id)
    put("media", w.media.wire)
    putJsonArray("artists") { w.artists.forEach { add(JsonPrimitive(it)) } }
    putJsonArray("genres") { w.genres.forEach { add(JsonPrimitive(it)) } }
    put("country", w.country)
    put("atMs", w.atMs)
}

private fun waveOf(o: JsonObject): DeviceWave? {
    val id = (o["id"] as? JsonPrimitive)?.contentOrNull ?: return null
    val media = MediaFilter.fromWire((o["media"] as? JsonPrimitive)?.contentOrNull)
    return DeviceWave(
        id = id,
        media = media,
        artists = strings(o["artists"]) ?: return null,
        genres = strings(o["genres"]) ?: return null,
        country = (o["country"] as? JsonPrimitive)?.contentOrNull,
        atMs = (o["atMs"] as? JsonPrimitive)?.longOrNull ?: 0L,
    )
}

/** The strings of a JSON array (absent: empty); null when it is something else. */
private fun strings(el: kotlinx.serialization.json.JsonElement?): List<String>? {
    if (el == null) return emptyList()
    val a = el as? JsonArray ?: return null
    return a.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
}

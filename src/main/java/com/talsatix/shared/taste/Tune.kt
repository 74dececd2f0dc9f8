/*
 * The tune flow: its steps, the deck it picks from (artists, topics, duels, songs), the mixed
 * preview, the wave seed it seals, and the initials and colours of an artist without a photo.
 */
package com.talsatix.shared.taste

import com.talsatix.shared.catalog.CatalogStation
import com.talsatix.shared.catalog.MediaFilter
import com.talsatix.shared.catalog.parseCatalogStation
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

/** The tune sheet's steps. */
enum class TuneStep { WAVE, COUNTRY, POOL, TOPICS, DUEL, SONGS, MIX }

/**
 * The steps of tuning [wave]: the wave, the country when a roots wave [needsCountry], the artist pool
 * (topics for voices), the duel when the deck [hasPairs], the songs when it [hasSongs], then the mix.
 */
fun stepsFor(wave: String, needsCountry: Boolean, hasPairs: Boolean = false, hasSongs: Boolean = false): List<TuneStep> =
    listOfNotNull(
        TuneStep.WAVE,
        TuneStep.COUNTRY.takeIf { needsCountry && wave == "roots" },
        if (wave == "voices") TuneStep.TOPICS else TuneStep.POOL,
        TuneStep.DUEL.takeIf { hasPairs },
        TuneStep.SONGS.takeIf { hasSongs },
        TuneStep.MIX,
    )

/** An artist of the pool. */
data class DeckArtist(val key: String, val name: String, val image: String?)

/** One side of a duel; [rank] is its chart rank, 0 when unranked. */
data class DeckSide(val key: String, val name: String, val image: String?, val rank: Int)

/** One duel round. */
data class DeckPair(val a: DeckSide, val b: DeckSide)

/** A song to pick; [artistKey] is its artist's key. */
data class DeckSong(val key: String, val title: String, val artist: String, val artistKey: String)

/** What a wave is tuned from. */
data class Deck(
    val wave: String,
    val artists: List<DeckArtist>,
    val topics: List<String>,
    val pairs: List<DeckPair>,
    val songs: List<DeckSong>,
    val countries: List<String>,
    /** The country the deck's shelf is for, when it is for one. */
    val country: String?,
    /** A roots deck asks for a country before it has artists. */
    val needsCountry: Boolean,
)

/**
 * The deck in `{"wave", "country", "needsCountry", "countries": [], "topics": [], "artists": [{"key",
 * "name", "image"}], "pairs": [{"a": {"key", "name", "image", "rank"}, "b": {...}}], "songs": [{"key",
 * "title", "artist", "artistKey"}]}`; relative images are joined onto [origin]. Entries without a key
 * or name are dropped. Null when the body does not parse or has no wave.
 */
fun parseDeck(body: String, origin: String): Deck? {
    val o = objectOf(body) ?: return null
    val wave = o.str("wave") ?: return null
    fun side(el: Any?): DeckSide? {
        val s = el as? JsonObject ?: return null
        return DeckSide(s.str("key") ?: return null, s.str("name") ?: return null,
            absolute(s.str("image"), origin), (s["rank"] as? JsonPrimitive)?.intOrNull ?: 0)
    }
    return Deck(
        wave = wave,
        artists = objects(o["artists"]).mapNotNull { a ->
            DeckArtist(a.str("key") ?: return@mapNotNull null, a.str("name") ?: return@mapNotNull null,
                absolute(a.str("image"), origin))
        },
        topics = texts(o["topics"]),
        pairs = objects(o["pairs"]).mapNotNull { p -> DeckPair(side(p["a"]) ?: return@mapNotNull null, side(p["b"]) ?: return@mapNotNull null) },
        songs = objects(o["songs"]).mapNotNull { s ->
            DeckSong(s.str("key") ?: return@mapNotNull null, s.str("title") ?: return@mapNotNull null,
                s.str("artist").orEmpty(), s.str("artistKey").orEmpty())
        },
        countries = texts(o["countries"]),
        country = o.str("country"),
        needsCountry = (o["needsCountry"] as? JsonPrimitive)?.booleanOrNull ?: false,
    )
}

/** Why the mix offers a station. */
enum class Reason(val wire: String) {
    SAME_MUSIC("same_music"),
    ALSO_LISTEN("also_listen"),
    TASTE("taste"),
    TRENDING("trending"),
    RISING("rising"),
    SESSION("session"),
    NOVEL("novel"),
}

/** One station of the mix preview and why it is there ([reason] null when unsaid). */
data class PreviewCard(val station: CatalogStation, val reason: Reason?)

/**
 * The mix in `{"cards": [{"station": {station object}, "reason": "same_music"}]}`; a card whose
 * station does not parse is dropped. Null when the body does not parse or has no `cards` array.
 */
fun parsePreview(body: String, origin: String): List<PreviewCard>? {
    val cards = objectOf(body)?.get("cards") as? JsonArray ?: return null
    return cards.mapNotNull { el ->
        val c = el as? JsonObject ?: return@mapNotNull null
        val station = (c["station"] as? JsonObject)?.let { parseCatalogStation(it, origin) } ?: return@mapNotNull null
        PreviewCard(station, c.str("reason")?.let { r -> Reason.entries.firstOrNull { it.wire == r } })
    }
}

/**
 * The wave a tune seals: its artists are the chosen song's artist, the duel winners and the picks
 * (at most 12), its genres the voices topics (at most 8), with [country] for roots.
 */
fun buildSeed(
    wave: String,
    media: MediaFilter,
    country: String?,
    picks: List<String>,
    topics: List<String>,
    nowMs: Long,
    winners: List<String>,
    songArtist: String?,
): DeviceWave = DeviceWave(
    id = wave,
    media = media,
    artists = (listOfNotNull(songArtist) + winners + picks).filter { it.isNotBlank() }.distinct().take(12),
    genres = topics.distinct().take(8),
    country = country.takeIf { wave == "roots" },
    atMs = nowMs,
)

/** Up to two initials of [name]'s first words, upper-cased: "Nina Simone" gives "NS". */
fun initials(name: String): String =
    name.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }.take(2)
        .joinToString("") { String(Character.toChars(it.codePointAt(0))).uppercase() }

/** Two opaque ARGB colours for [key]'s avatar gradient, the same for the same key. */
fun gradientFor(key: String): Pair<Int, Int> {
    val hue = Math.floorMod(key.hashCode(), 360) / 360f
    return java.awt.Color.HSBtoRGB(hue, 0.55f, 0.85f) to java.awt.Color.HSBtoRGB((hue + 0.11f) % 1f, 0.65f, 0.55f)
}

private fun objectOf(body: String): JsonObject? =
    try {
        Json.parseToJsonElement(body) as? JsonObject
    } catch (_: Exception) {
        null
    }

private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }

private fun objects(el: Any?): List<JsonObject> = (el as? JsonArray)?.filterIsInstance<JsonObject>().orEmpty()

private fun texts(el: Any?): List<String> =
    (el as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull?.takeIf { s -> s.isNotBlank() } }.orEmpty()

/** A relative image path joined onto [origin]; a full URL kept. */
private fun absolute(url: String?, origin: String): String? = when {
    url == null -> null
    url.startsWith("http://") || url.startsWith("https://") -> url
    else -> origin.trimEnd('/') + "/" + url.trimStart('/')
}

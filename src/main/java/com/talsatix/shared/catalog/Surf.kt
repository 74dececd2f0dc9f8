/*
 * Surf: the feed of pages a wave plays one after another, the cards the server sends for it, the
 * lists that keep shown and refused stations out, the memory of what was shown and refused, and
 * the rules that order, splice and extend the feed and move between waves.
 */
package com.talsatix.shared.catalog

import com.talsatix.shared.taste.DeviceTaste
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlin.math.abs

/** The waves, in the order the pickers show them. */
fun waveIds(): List<String> = listOf("pulse", "hype", "flow", "voices", "passport", "roots", "uncharted")

/** The wave after (or before, when not [forward]) [from] in [ids], wrapping round; the first for an unknown one. */
fun nextWave(from: String, ids: List<String>, forward: Boolean): String {
    if (ids.isEmpty()) return from
    val at = ids.indexOf(from)
    if (at < 0) return ids.first()
    return ids[Math.floorMod(at + if (forward) 1 else -1, ids.size)]
}

/** How a released wave drag ends: no change, or on to the next or previous wave. */
enum class WaveDrag { NONE, COMMIT_NEXT, COMMIT_PREVIOUS }

/**
 * Classifies a released drag of [dx] (and [dy] at the lock) with velocity [vx]: nothing while
 * [busy] or when the drag is not clearly sideways (|dx| ≤ 2·|dy|); a commit when it went
 * [distance] far or was flung at [velocity] or faster in its own direction. Leftward is the next
 * wave.
 */
fun waveDrag(dx: Float, dy: Float, vx: Float, busy: Boolean, distance: Float, velocity: Float): WaveDrag {
    if (busy || dx == 0f || abs(dx) <= 2f * abs(dy)) return WaveDrag.NONE
    val flung = abs(vx) >= velocity && (vx < 0f) == (dx < 0f)
    if (abs(dx) < distance && !flung) return WaveDrag.NONE
    return if (dx < 0f) WaveDrag.COMMIT_NEXT else WaveDrag.COMMIT_PREVIOUS
}

/** One card of a surf answer: its [kind], impression id [imp] and, for a station card, the station. */
data class SurfCard(val kind: String, val imp: String?, val station: CatalogStation?)

/**
 * Reads a surf answer: `{"cards": [{"kind": "station", "imp"?, "station": <station>}]}`. Station
 * cards whose station id is in [skip] are dropped, and at most [limit] cards are kept. Empty when
 * the body does not parse.
 */
fun parseSurfCards(body: String, origin: String, skip: Set<String>, limit: Int): List<SurfCard> {
    val o = jsonObjectOf(body) ?: return emptyList()
    return o.objects("cards").mapNotNull { c ->
        val kind = c.str("kind") ?: return@mapNotNull null
        SurfCard(kind, c.str("imp"), c.obj("station")?.let { parseCatalogStation(it, origin) })
    }.filter { it.station == null || it.station.id !in skip }.take(limit.coerceAtLeast(0))
}

/**
 * One page of the surf feed. [id] is `radio:<station id>`, `podcast-episode:<episode id>` or
 * `book:<book id>`; [logo] says the artwork is a station logo; [stationId], [genre] and [imp] are
 * set for a station page; [site] is the page's site path.
 */
data class SurfPage(
    val id: String,
    val title: String,
    val subtitle: String?,
    val artwork: String?,
    val logo: Boolean,
    val play: PlayAction,
    val stationId: String? = null,
    val genre: String? = null,
    val imp: String? = null,
    val site: String? = null,
)

/** The page of a station card; null for any other card or a station without a stream. */
fun SurfCard.stationSurfPage(): SurfPage? {
    val s = station?.takeIf { kind == "station" } ?: return null
    val item = stationPlayable(s, emptyMap()) ?: return null
    return SurfPage(
        id = "radio:${s.id}",
        title = s.name,
        subtitle = listOfNotNull(s.genre, s.city).joinToString(" · ").ifEmpty { null },
        artwork = s.logo,
        logo = true,
        play = PlayAction.Now(listOf(item), 0),
        stationId = s.id,
        genre = s.genre,
        imp = imp,
        site = stationPath(s),
    )
}

/**
 * The surf pages Home's page gives for [media]: its stations (ALL, RADIO), its podcasts' latest
 * episodes as read at [storedAt] (ALL, PODCASTS) and its books (ALL, BOOKS), in shelf order,
 * each once. Empty without a page.
 */
fun surfSeed(media: MediaFilter, page: HomePage?, storedAt: Long): List<SurfPage> {
    if (page == null) return emptyList()
    val radio = media == MediaFilter.ALL || media == MediaFilter.RADIO
    val podcasts = media == MediaFilter.ALL || media == MediaFilter.PODCASTS
    val books = media == MediaFilter.ALL || media == MediaFilter.BOOKS
    val pages = mutableListOf<SurfPage>()
    for (shelf in page.shelves) {
        if (radio) shelf.stations.forEach { s -> SurfCard("station", null, s).stationSurfPage()?.let { pages += it } }
        if (podcasts) {
            for (p in shelf.podcasts) {
                val latest = p.latestEpisode ?: continue
                val item = episodePlayable(p, latest, storedAt) ?: continue
                pages += SurfPage(
                    "podcast-episode:${latest.id}", latest.title, p.title, latest.image ?: p.image, false,
                    PlayAction.Now(listOf(item), 0), site = episodePath(p.slug, latest.slug),
                )
            }
        }
        if (books) {
            shelf.books.forEach { b ->
                pages += SurfPage("book:${b.id}", b.title, b.author, b.cover, false, PlayAction.Book(b.slug), site = bookPath(b.slug))
            }
        }
    }
    return pages.distinctBy { it.id }
}

/** Where the first pages of a feed came from. */
enum class SurfFirstSource { CACHE, FRESH, SEED, NONE }

/** The first pages of a feed and their [source]. */
data class SurfFirst(val pages: List<SurfPage>, val source: SurfFirstSource)

/**
 * The pages a feed opens with: the wave's [cached] cards, else its [fresh] ones, leading, and the
 * [seed] pages after them (those not already there); the seed alone when the wave has none.
 */
fun surfFirstPages(cached: List<SurfPage>, fresh: List<SurfPage>, seed: List<SurfPage>): SurfFirst {
    val (lead, source) = when {
        cached.isNotEmpty() -> cached to SurfFirstSource.CACHE
        fresh.isNotEmpty() -> fresh to SurfFirstSource.FRESH
        seed.isNotEmpty() -> return SurfFirst(seed, SurfFirstSource.SEED)
        else -> return SurfFirst(emptyList(), SurfFirstSource.NONE)
    }
    val ids = lead.map { it.id }.toSet()
    return SurfFirst(lead + seed.filter { it.id !in ids }, source)
}

/** Whether the feed must wait for the server before it opens: no cached card can open it. */
fun surfEntryWaits(cached: List<SurfPage>): Boolean = cached.isEmpty()

/** The feed of one wave: its pages, whether a fetch runs or the server ran dry, and the picks. */
data class SurfState(
    val wave: String,
    val media: MediaFilter,
    val pages: List<SurfPage>,
    val loading: Boolean = false,
    val exhausted: Boolean = false,
    val liked: List<String> = emptyList(),
    val nope: List<String> = emptyList(),
)

/** [this] with [stationId] liked, or unliked when it was; a like lifts a nope. */
fun SurfState.toggleLike(stationId: String): SurfState =
    if (stationId in liked) copy(liked = liked - stationId) else copy(liked = liked + stationId, nope = nope - stationId)

/** [this] with [stationId] refused, or no longer when it was; a nope lifts a like. */
fun SurfState.toggleNope(stationId: String): SurfState =
    if (stationId in nope) copy(nope = nope - stationId) else copy(nope = nope + stationId, liked = liked - stationId)

/** How many pages may remain after the settled one before more are asked for. */
const val SURF_AHEAD = 3

/**
 * Whether the feed should ask for more: nothing loading, the server not dry, and fewer than
 * [SURF_AHEAD] pages left after the settled page [settledId].
 */
fun surfNeedsMore(state: SurfState, settledId: String?): Boolean {
    if (state.loading || state.exhausted) return false
    val at = state.pages.indexOfFirst { it.id == settledId }
    return at >= 0 && state.pages.size - 1 - at < SURF_AHEAD
}

/** How fresh pages join the feed. */
enum class SpliceMode { REPLACE, APPEND }

/**
 * [pages] with [fresh] spliced in: APPEND adds the fresh pages not yet present at the end;
 * REPLACE keeps the pages up to the settled one ([settledId]; none when nothing is settled) and
 * puts the fresh pages after them, each page once.
 */
fun spliceFeed(pages: List<SurfPage>, settledId: String?, fresh: List<SurfPage>, mode: SpliceMode): List<SurfPage> {
    val kept = when (mode) {
        SpliceMode.APPEND -> pages
        SpliceMode.REPLACE -> pages.indexOfFirst { it.id == settledId }.let { at -> if (at < 0) emptyList() else pages.take(at + 1) }
    }
    val ids = kept.map { it.id }.toMutableSet()
    return kept + fresh.filter { ids.add(it.id) }
}

/** What the surf remembers: when each station was last [shown] (ms) and the stations refused. */
data class SurfMemory(val shown: Map<String, Long>, val nope: Set<String>)

/** The empty memory. */
val EMPTY_SURF_MEMORY = SurfMemory(emptyMap(), emptySet())

/** How long a shown station stays out of the feed. */
const val SHOWN_KEEP_MS = 6 * 60 * 60_000L

/** How many shown stations the memory keeps at most. */
const val SHOWN_MAX = 200

/** [this] with [stationId] shown at [nowMs]; older entries than [SHOWN_KEEP_MS] go, and at most [SHOWN_MAX] stay. */
fun SurfMemory.recordShown(stationId: String, nowMs: Long): SurfMemory {
    val kept = (shown + (stationId to nowMs)).entries
        .filter { nowMs - it.value in 0 until SHOWN_KEEP_MS }
        .sortedByDescending { it.value }
        .take(SHOWN_MAX)
        .associate { it.key to it.value }
    return copy(shown = kept)
}

/** The stations shown within [SHOWN_KEEP_MS] before [nowMs]. */
fun SurfMemory.liveShown(nowMs: Long): Set<String> =
    shown.filterValues { nowMs - it in 0 until SHOWN_KEEP_MS }.keys

/** [this] with [stationId] refused. */
fun SurfMemory.addNope(stationId: String): SurfMemory = copy(nope = nope + stationId)

/** [this] without the refusal of [stationId]. */
fun SurfMemory.removeNope(stationId: String): SurfMemory = copy(nope = nope - stationId)

/** The stored form of [this]: `{"shown": {"<station id>": <ms>}, "nope": ["<station id>"]}`. */
fun SurfMemory.encodeSurfMemory(): String = buildJsonObject {
    put("shown", buildJsonObject { shown.forEach { (id, at) -> put(id, JsonPrimitive(at)) } })
    put("nope", JsonArray(nope.map { JsonPrimitive(it) }))
}.toString()

/** The memory stored as [text] ([encodeSurfMemory]); the empty memory for null or a value that does not parse. */
fun decodeSurfMemory(text: String?): SurfMemory {
    val o = text?.let { jsonObjectOf(it) } ?: return EMPTY_SURF_MEMORY
    return try {
        val shown = o["shown"]?.jsonObject?.mapNotNull { (id, v) -> (v as? JsonPrimitive)?.longOrNull?.let { id to it } }?.toMap()
        val nope = o["nope"]?.jsonArray?.mapNotNull { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content }?.toSet()
        SurfMemory(shown ?: emptyMap(), nope ?: emptySet())
    } catch (e: IllegalArgumentException) {
        EMPTY_SURF_MEMORY
    }
}

/**
 * The lists of one surf ask: [exclude] (stations the server should not send), [nope] (stations
 * refused) and [skip] (both, for dropping cards on arrival).
 */
data class SurfLists(val skip: Set<String>, val exclude: List<String>, val nope: List<String>)

/**
 * The lists for an ask made at [nowMs] with the feed's stations [feedIds] and picks [liked] and
 * [nope]: exclude the feed, the liked, the stations [taste] already holds and the stations shown
 * lately (not when [revisit]); nope the feed's and the memory's refused stations.
 */
fun SurfMemory.surfLists(
    taste: DeviceTaste,
    feedIds: List<String>,
    liked: List<String>,
    nope: List<String>,
    nowMs: Long,
    revisit: Boolean = false,
): SurfLists {
    val exclude = (feedIds + liked + taste.stations + if (revisit) emptyList() else liveShown(nowMs)).distinct()
    val refused = (nope + this.nope).distinct()
    return SurfLists((exclude + refused).toSet(), exclude, refused)
}

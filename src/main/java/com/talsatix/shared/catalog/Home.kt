/*
 * The Home page: its records and blocks, the readers of the home page and clips answers, the rule
 * that turns them into the blocks a media filter shows, and the small rules Home uses (greeting,
 * refresh age, cache keys, shelf hubs).
 */
package com.talsatix.shared.catalog

import com.talsatix.shared.nav.Screen
import com.talsatix.shared.nav.screenForPath
import com.talsatix.shared.store.StoredScreen
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import java.util.concurrent.ConcurrentHashMap

/**
 * A song as a chart row shows it: [plays] in the window, [onAirNow] stations playing it now, the
 * slugs of the song and its artist when known.
 */
data class LiveChartRow(
    val rank: Int,
    val title: String,
    val artist: String,
    val artwork: String?,
    val plays: Int,
    val isNew: Boolean,
    val onAirNow: Int,
    val songSlug: String? = null,
    val artistSlug: String? = null,
)

/**
 * A chart row object: `{"rank", "title", "artist"?, "artwork"?, "plays"?, "isNew"?, "onAirNow"?,
 * "songSlug"?, "artistSlug"?}`. Null without rank or title.
 */
fun parseLiveChartRow(o: JsonObject, origin: String): LiveChartRow? = LiveChartRow(
    rank = o.long("rank")?.toInt() ?: return null,
    title = o.str("title") ?: return null,
    artist = o.str("artist") ?: "",
    artwork = absolute(origin, o.str("artwork")),
    plays = o.long("plays")?.toInt() ?: 0,
    isNew = o.bool("isNew") ?: false,
    onAirNow = o.long("onAirNow")?.toInt() ?: 0,
    songSlug = o.str("songSlug"),
    artistSlug = o.str("artistSlug"),
)

/** A chart row on Home and the screen it opens. */
data class ChartEntry(val row: LiveChartRow, val target: Screen?)

/** A song on air somewhere now, as a bubble; [target] is its artist. */
data class OnAirBubble(
    val key: String,
    val title: String,
    val artist: String,
    val artwork: String?,
    val target: Screen?,
)

/** The song at the top of a world tile. */
data class TopSong(val title: String, val artist: String)

/** A country tile: its stations and top song; [target] is the country. */
data class WorldTile(
    val key: String,
    val label: String,
    val stationCount: Int,
    val top: TopSong,
    val target: Screen?,
)

/** A clip as the clips answer lists it. */
data class ClipCircle(
    val code: String,
    val title: String,
    val show: String?,
    val artwork: String?,
    val durationMs: Long,
)

/** A clip on a Home shelf; [target] opens the clip. */
data class ClipCard(
    val code: String,
    val title: String,
    val show: String?,
    val artwork: String?,
    val durationMs: Long,
    val target: Screen?,
)

/** The shelves Home can show. */
enum class ShelfId { TRENDING, HOT, POPULAR_PODCASTS, MOST_PLAYED_PODCASTS, POPULAR_BOOKS, CLIPS }

/**
 * One card of a shelf. [id] is `radio:<station id>`, `podcast:<podcast id>` or `book:<book id>`;
 * [logo] says the artwork is a station logo; [live] marks a live stream.
 */
data class ShelfCard(
    val id: String,
    val title: String,
    val subtitle: String?,
    val artwork: String?,
    val logo: Boolean,
    val live: Boolean,
    val play: PlayAction?,
    val stationSlug: String? = null,
    val bookSlug: String? = null,
    val podcastSlug: String? = null,
)

/** The song of the hero. */
data class HeroSong(
    val title: String,
    val artist: String,
    val artwork: String?,
    val stationCount: Int,
    val artistSlug: String?,
)

/** The hero: why it is shown ([rule]: `song`, `promotion`, `hottest`), its song and/or station. */
data class LiveHero(val rule: String, val song: HeroSong?, val station: CatalogStation?)

/** An editorial row's names. */
data class CatalogShelf(val localizedName: String, val englishName: String)

/** One entry of an editorial row: its [title], a [detail] line (an artist, a count), its [art], the screen it opens. */
data class CatalogRowEntry(val title: String, val detail: String?, val art: String?, val target: Screen?)

/** A shelf of the home page as read, before it becomes cards. */
data class PageShelf(
    val id: ShelfId,
    val stations: List<CatalogStation>,
    val podcasts: List<CatalogPodcast>,
    val books: List<CatalogBook>,
)

/** The home page as read ([parseHomePage]). */
data class HomePage(
    val hero: LiveHero?,
    val shelves: List<PageShelf>,
    val onAir: List<OnAirBubble>,
    val world: List<WorldTile>,
    val charts: List<ChartEntry>,
    val rows: List<HomeBlock.CatalogRow>,
)

/** One block of the Home feed. */
sealed interface HomeBlock {
    /** The block's key in the feed, unique among the blocks [buildHomeView] gives. */
    val key: String
        get() = when (this) {
            is Hero -> "hero"
            is Shelf -> "shelf:${id.name}"
            is CatalogRow -> "row:${shelf.englishName}"
            is OnAir -> "onair"
            is World -> "world"
            is Chart -> "chart"
        }

    /** The hero banner; [target] opens its artist or station, [play] plays the station. */
    data class Hero(val hero: LiveHero, val target: Screen?, val play: PlayAction?) : HomeBlock

    /** A shelf of cards, and of clips on the clips shelf. */
    data class Shelf(val id: ShelfId, val cards: List<ShelfCard>, val clips: List<ClipCard>) : HomeBlock

    /**
     * An editorial row; [cta] is the site path of its full list, [style] how it is drawn (`grid`,
     * `cards`, `albums`, `list`, else a plain list), [kicker] the caption above its title.
     */
    data class CatalogRow(
        val shelf: CatalogShelf,
        val cta: String,
        val style: String? = null,
        val kicker: String? = null,
        val entries: List<CatalogRowEntry> = emptyList(),
    ) : HomeBlock

    /** The songs on air now. */
    data class OnAir(val bubbles: List<OnAirBubble>) : HomeBlock

    /** The country tiles. */
    data class World(val tiles: List<WorldTile>) : HomeBlock

    /** The chart strip. */
    data class Chart(val rows: List<ChartEntry>) : HomeBlock
}

/**
 * Reads the home page: `{"hero"?: {"rule", "song"?: {"title", "artist", "artistSlug"?,
 * "artwork"?, "stationCount"}, "station"?: <station>}, "shelves": [{"id": "trending"|"hot"|
 * "popular_podcasts"|"most_played_podcasts"|"popular_books", "stations"?: [<station>],
 * "podcasts"?: [<podcast>], "books"?: [<book>]}], "onAir": [{"key",
 * "title", "artist", "artistSlug"?, "artwork"?}], "world": [{"key", "label", "countryId",
 * "stationCount", "top": {"title", "artist"}}], "charts": [{"rank", "title", "artist",
 * "artistSlug"?, "artwork"?, "plays", "isNew", "onAirNow"}], "rows": [{"localizedName",
 * "englishName", "cta", "style"?, "kicker"?, "entries": [{"title", "detail"?, "art"?, "genre"?,
 * "path"?}]}]}`; an entry opens its genre, else the native screen of its site path. Entries missing what they need are skipped, unknown shelves too.
 * Null when the body does not parse or has no `shelves` array.
 */
fun parseHomePage(body: String, origin: String): HomePage? {
    val o = jsonObjectOf(body) ?: return null
    if (o["shelves"] !is JsonArray) return null
    val hero = o.obj("hero")?.let { h ->
        val song = h.obj("song")?.let { s ->
            HeroSong(
                title = s.str("title") ?: return@let null,
                artist = s.str("artist") ?: return@let null,
                artwork = absolute(origin, s.str("artwork")),
                stationCount = s.long("stationCount")?.toInt() ?: 0,
                artistSlug = s.str("artistSlug"),
            )
        }
        val station = h.obj("station")?.let { parseCatalogStation(it, origin) }
        if (song == null && station == null) null else LiveHero(h.str("rule") ?: "hottest", song, station)
    }
    val shelves = o.objects("shelves").mapNotNull { s ->
        val id = ShelfId.entries.firstOrNull { it.name.equals(s.str("id"), ignoreCase = true) } ?: return@mapNotNull null
        PageShelf(
            id = id,
            stations = s.objects("stations").mapNotNull { parseCatalogStation(it, origin) },
            podcasts = s.objects("podcasts").mapNotNull { parseCatalogPodcast(it, origin) },
            books = s.objects("books").mapNotNull { parseCatalogBook(it, origin) },
        )
    }
    return HomePage(
        hero = hero,
        shelves = shelves,
        onAir = o.objects("onAir").mapNotNull { b ->
            OnAirBubble(
                key = b.str("key") ?: return@mapNotNull null,
                title = b.str("title") ?: return@mapNotNull null,
                artist = b.str("artist") ?: return@mapNotNull null,
                artwork = absolute(origin, b.str("artwork")),
                target = b.str("artistSlug")?.let { Screen.Artist(it) },
            )
        },
        world = o.objects("world").mapNotNull { w ->
            val label = w.str("label") ?: return@mapNotNull null
            val top = w.obj("top") ?: return@mapNotNull null
            WorldTile(
                key = w.str("key") ?: return@mapNotNull null,
                label = label,
                stationCount = w.long("stationCount")?.toInt() ?: 0,
                top = TopSong(top.str("title") ?: return@mapNotNull null, top.str("artist") ?: ""),
                target = w.str("countryId")?.let { Screen.Country(it, label) },
            )
        },
        charts = o.objects("charts").mapNotNull { c ->
            val row = parseLiveChartRow(c, origin) ?: return@mapNotNull null
            ChartEntry(row, row.artistSlug?.let { Screen.Artist(it, row.songSlug) })
        },
        rows = o.objects("rows").mapNotNull { r ->
            HomeBlock.CatalogRow(
                CatalogShelf(r.str("localizedName") ?: "", r.str("englishName") ?: return@mapNotNull null),
                r.str("cta") ?: return@mapNotNull null,
                r.str("style"),
                r.str("kicker"),
                r.objects("entries").mapNotNull { e ->
                    val target = e.str("genre")?.let { Screen.Genre(it) } ?: e.str("path")?.let { screenForPath(it) }
                    CatalogRowEntry(e.str("title") ?: return@mapNotNull null, e.str("detail"), absolute(origin, e.str("art")), target)
                },
            )
        },
    )
}

/**
 * Reads the clips answer: `{"clips": [{"code", "title", "show"?, "artwork"?, "durationMs"}]}`.
 * Null when the body does not parse or has no `clips` array.
 */
fun parseClips(body: String, origin: String): List<ClipCircle>? {
    val o = jsonObjectOf(body) ?: return null
    if (o["clips"] !is JsonArray) return null
    return o.objects("clips").mapNotNull { c ->
        ClipCircle(
            code = c.str("code") ?: return@mapNotNull null,
            title = c.str("title") ?: return@mapNotNull null,
            show = c.str("show"),
            artwork = absolute(origin, c.str("artwork")),
            durationMs = c.long("durationMs") ?: 0L,
        )
    }
}

/**
 * The Home blocks of [page] for [media]. Radio (ALL, RADIO) brings the hero, the station shelves,
 * the songs on air, the chart, the country tiles and the editorial rows; PODCASTS the podcast
 * shelves and the clips shelf; BOOKS the book shelves; ALL all of them, in that order. Empty
 * shelves and lists are left out; no page gives no blocks. Podcast cards play the latest episode
 * as read at [storedAt] ([episodePlayable]).
 */
fun buildHomeView(page: HomePage?, storedAt: Long, clips: List<ClipCircle>, media: MediaFilter): List<HomeBlock> {
    if (page == null) return emptyList()
    val radio = media == MediaFilter.ALL || media == MediaFilter.RADIO
    val podcasts = media == MediaFilter.ALL || media == MediaFilter.PODCASTS
    val books = media == MediaFilter.ALL || media == MediaFilter.BOOKS
    val blocks = mutableListOf<HomeBlock>()
    if (radio) page.hero?.let { blocks += heroBlock(it) }
    for (shelf in page.shelves) {
        val cards = buildList {
            if (radio) shelf.stations.forEach { add(stationCard(it)) }
            if (podcasts) shelf.podcasts.forEach { add(podcastCard(it, storedAt)) }
            if (books) shelf.books.forEach { add(bookCard(it)) }
        }
        if (cards.isNotEmpty()) blocks += HomeBlock.Shelf(shelf.id, cards, emptyList())
    }
    if (podcasts && clips.isNotEmpty()) {
        val cards = clips.map { ClipCard(it.code, it.title, it.show, it.artwork, it.durationMs, Screen.Clip(it.code)) }
        blocks += HomeBlock.Shelf(ShelfId.CLIPS, emptyList(), cards)
    }
    if (radio) {
        if (page.onAir.isNotEmpty()) blocks += HomeBlock.OnAir(page.onAir)
        if (page.charts.isNotEmpty()) blocks += HomeBlock.Chart(page.charts)
        if (page.world.isNotEmpty()) blocks += HomeBlock.World(page.world)
        blocks += page.rows
    }
    return blocks
}

private fun heroBlock(hero: LiveHero): HomeBlock.Hero {
    val station = hero.station
    val target = hero.song?.artistSlug?.let { Screen.Artist(it) }
        ?: station?.let { Screen.PlayStation(it.slug) }
    val play = station?.let { stationPlayable(it, emptyMap()) }?.let { PlayAction.Now(listOf(it), 0) }
    return HomeBlock.Hero(hero, target, play)
}

/** The shelf card of station [s]: its logo, genre and city, live, playing its stream. */
fun stationCard(s: CatalogStation): ShelfCard = ShelfCard(
    id = "radio:${s.id}",
    title = s.name,
    subtitle = listOfNotNull(s.genre, s.city).joinToString(" · ").ifEmpty { null },
    artwork = s.logo,
    logo = true,
    live = true,
    play = stationPlayable(s, emptyMap())?.let { PlayAction.Now(listOf(it), 0) },
    stationSlug = s.slug,
)

private fun podcastCard(p: CatalogPodcast, storedAt: Long): ShelfCard = ShelfCard(
    id = "podcast:${p.id}",
    title = p.title,
    subtitle = p.latestEpisode?.title ?: p.author,
    artwork = p.image,
    logo = false,
    live = false,
    play = p.latestEpisode?.let { episodePlayable(p, it, storedAt) }?.let { PlayAction.Now(listOf(it), 0) },
    podcastSlug = p.slug,
)

private fun bookCard(b: CatalogBook): ShelfCard = ShelfCard(
    id = "book:${b.id}",
    title = b.title,
    subtitle = b.author,
    artwork = b.cover,
    logo = false,
    live = false,
    play = PlayAction.Book(b.slug),
    bookSlug = b.slug,
)

/** The screen a shelf's "See all" opens; null for the clips shelf, which has none. */
fun shelfHub(id: ShelfId): Screen? = when (id) {
    ShelfId.TRENDING, ShelfId.HOT -> Screen.Radio
    ShelfId.POPULAR_PODCASTS, ShelfId.MOST_PLAYED_PODCASTS -> Screen.PodcastHub
    ShelfId.POPULAR_BOOKS -> Screen.AudiobookHub
    ShelfId.CLIPS -> null
}

/** How long a held screen counts as fresh. */
const val FRESH_MS = 5 * 60_000L

/** How long after a failed fetch no new fetch is tried (until retry or reconnect clears it). */
const val DOWN_HOLD_MS = 30_000L

/**
 * Whether a held screen should be fetched again at [nowMs]: not within [DOWN_HOLD_MS] of the last
 * failure [lastDownAt]; otherwise when nothing is held, when it is [freshMs] old or older, or when
 * the clock went back past the time it was stored.
 */
fun needsRefresh(held: StoredScreen?, nowMs: Long, lastDownAt: Long?, freshMs: Long = FRESH_MS): Boolean {
    if (lastDownAt != null && nowMs - lastDownAt in 0 until DOWN_HOLD_MS) return false
    if (held == null) return true
    val age = nowMs - held.storedAtMs
    return age < 0 || age >= freshMs
}

/** The cache key of a catalogue leg's screen, per [arg] (the wave of a SURF screen). */
fun screenKey(leg: CatalogLeg, arg: String? = null): String =
    "catalog:${leg.name.lowercase()}" + (arg?.let { ":$it" } ?: "")

/** The part of the day a greeting names. */
enum class GreetingSlot { HELLO, MORNING, AFTERNOON, EVENING, NIGHT }

/** The greeting for local [hour]: 5–11 morning, 12–17 afternoon, 18–21 evening, 22–4 night; HELLO outside 0–23. */
fun greetingSlot(hour: Int): GreetingSlot = when (hour) {
    in 5..11 -> GreetingSlot.MORNING
    in 12..17 -> GreetingSlot.AFTERNOON
    in 18..21 -> GreetingSlot.EVENING
    in 22..23, in 0..4 -> GreetingSlot.NIGHT
    else -> GreetingSlot.HELLO
}

/** The first word of [displayName] for the greeting; null when there is none. */
fun firstName(displayName: String?): String? =
    displayName?.trim()?.split(Regex("\\s+"))?.firstOrNull()?.takeIf { it.isNotEmpty() }

/** Whole hours and the minutes left over. */
data class HoursMinutes(val h: Int, val m: Int)

/** [seconds] as whole hours and minutes, rounding down (5400 → 1 h 30 min); negatives count as 0. */
fun hoursMinutes(seconds: Long): HoursMinutes {
    val s = seconds.coerceAtLeast(0)
    return HoursMinutes((s / 3600).toInt(), ((s % 3600) / 60).toInt())
}

/**
 * The fallback of a versioned station logo (`…/api/logos/x.png?v=…`): the same logo without its
 * version, loaded when the versioned one fails. Null for any other URL.
 */
fun stationLogoFallback(url: String?): String? {
    if (url == null || "/api/logos/" !in url || '?' !in url) return null
    val params = url.substringAfter('?').split('&')
    val kept = params.filterNot { it.startsWith("v=") }
    if (kept.size == params.size) return null
    return url.substringBefore('?') + if (kept.isEmpty()) "" else "?" + kept.joinToString("&")
}

/** A map safe for use from several threads. */
fun <K : Any, V : Any> newConcurrentMap(): MutableMap<K, V> = ConcurrentHashMap()

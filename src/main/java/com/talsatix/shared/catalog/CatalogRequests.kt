/*
 * The catalogue's requests to the server (home page, clips, book page, surf cards, tune deck and
 * preview) and the site paths of its pages.
 */
package com.talsatix.shared.catalog

import com.talsatix.shared.store.AccountId
import com.talsatix.shared.sync.SyncRequest

private fun get(path: String, query: Map<String, String>? = null, etag: String? = null, who: AccountId? = null) =
    SyncRequest(who, "GET", path, query, etag, authenticated = who != null && who != AccountId.DEVICE)

/** `GET /api/home`, conditional on [etag]: the home page ([parseHomePage]). */
fun homePageRequest(etag: String?): SyncRequest = get("/api/home", etag = etag)

/** `GET /api/clips`, conditional on [etag]: the clips of the Home rail ([parseClips]). */
fun clipsRequest(etag: String?): SyncRequest = get("/api/clips", etag = etag)

/** `GET /api/books/<slug>`: a book's page with its chapters ([parseBookPage]). */
fun bookPageRequest(slug: String): SyncRequest = get("/api/books/$slug")

/**
 * `GET /api/surf?wave=&limit=` with the comma-joined lists `exclude`, `liked`, `nope`, `seeds`,
 * `genres`, `artists` (each only when not empty) and `country` (a code or `auto`, only when set):
 * up to [limit] surf cards of [wave] ([parseSurfCards]). Sent with [account]'s token unless it is
 * the device.
 */
fun surfRequest(
    wave: String,
    limit: Int,
    exclude: List<String>,
    liked: List<String>,
    nope: List<String>,
    seeds: List<String> = emptyList(),
    genres: List<String> = emptyList(),
    artists: List<String> = emptyList(),
    country: String? = null,
    account: AccountId = AccountId.DEVICE,
): SyncRequest {
    val query = linkedMapOf("wave" to wave, "limit" to limit.toString())
    listOf("exclude" to exclude, "liked" to liked, "nope" to nope, "seeds" to seeds, "genres" to genres, "artists" to artists)
        .forEach { (name, ids) -> if (ids.isNotEmpty()) query[name] = ids.joinToString(",") }
    country?.let { query["country"] = it }
    return get("/api/surf", query, who = account)
}

/** `GET /api/tune/deck?wave=` (and `country`, a code or `auto`, when set): the tune deck of [wave]. */
fun deckRequest(wave: String, country: String?): SyncRequest =
    get("/api/tune/deck", linkedMapOf("wave" to wave).apply { country?.let { put("country", it) } })

/**
 * `GET /api/tune/preview?wave=` with the comma-joined `artists` and `topics` (each only when not
 * empty) and `country` when set: the preview mix of the picks made in the tune steps.
 */
fun previewRequest(wave: String, artists: List<String>, topics: List<String>, country: String?): SyncRequest {
    val query = linkedMapOf("wave" to wave)
    if (artists.isNotEmpty()) query["artists"] = artists.joinToString(",")
    if (topics.isNotEmpty()) query["topics"] = topics.joinToString(",")
    country?.let { query["country"] = it }
    return get("/api/tune/preview", query)
}

/** The site path of a station page: `/radio/<slug>`. */
fun stationSlugPath(slug: String): String = "/radio/$slug"

/** The site path of [station]'s page ([stationSlugPath]; its id when it has no slug). */
fun stationPath(station: CatalogStation): String = stationSlugPath(station.slug.ifBlank { station.id })

/** The site path of a podcast page: `/podcast/<slug>`. */
fun podcastPath(slug: String): String = "/podcast/$slug"

/** The site path of an episode page: `/podcast/<podcast slug>/<episode slug>`. */
fun episodePath(podcastSlug: String, episodeSlug: String): String = "/podcast/$podcastSlug/$episodeSlug"

/** The site path of a book page: `/audiobook/<slug>`. */
fun bookPath(slug: String): String = "/audiobook/$slug"

/** The site path of an artist page: `/artist/<slug>`. */
fun artistPath(slug: String): String = "/artist/$slug"

/** The site path of the form that reports a problem with a station: `/radio/<slug>/report`. */
fun reportPath(slug: String): String = "/radio/$slug/report"

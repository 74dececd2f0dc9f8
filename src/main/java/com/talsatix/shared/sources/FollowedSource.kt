/*
 * The shows an account follows beyond the catalogue's: its personal (private) feeds. Adds, imports
 * and removes them on the server, keeps the account's library list in step with the server's,
 * refreshes them within a budget, and reads their pages for the newest-episodes readers.
 */
package com.talsatix.shared.sources

import com.talsatix.shared.download.ShowFetch
import com.talsatix.shared.show.parseShowPage
import com.talsatix.shared.station.flag
import com.talsatix.shared.station.int
import com.talsatix.shared.station.jsonObjectOf
import com.talsatix.shared.station.objects
import com.talsatix.shared.station.str
import com.talsatix.shared.station.strings
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.LibraryList
import com.talsatix.shared.store.LocalStore
import com.talsatix.shared.store.RecordKind
import com.talsatix.shared.store.SeenRecord
import com.talsatix.shared.sync.SyncAnswer
import com.talsatix.shared.sync.SyncRequest
import com.talsatix.shared.sync.SyncTransport
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import java.util.concurrent.ConcurrentHashMap

/** The slug prefix a personal feed's show page goes by (`pf-<feed id>`). */
const val PERSONAL_SLUG_PREFIX = "pf-"

/** One personal feed as the server lists it. */
data class PersonalFeed(val id: String, val title: String, val image: String?)

/**
 * The personal-feed actions on the server (all as the given account, all blocking): POST
 * `/api/personal-feeds` with `{"url"}`, POST `/api/personal-feeds/opml` with the OPML file, DELETE
 * `/api/personal-feeds/<feed id>`. An answer `{"error": CODE}` fails with that [PersonalFeedError].
 */
class PersonalFeeds internal constructor(private val transport: SyncTransport) {
    /**
     * Follows [url]: `{"kind": "show", "id", "slug", "title", "alreadyFollowed"}` when it is a
     * catalogue show, `{"kind": "personal", "feedId", "alreadyFollowed"}` when it became private.
     */
    fun add(account: AccountId, url: String): AddOutcome {
        val body = buildJsonObject { put("url", JsonPrimitive(url)) }.toString()
        return when (val r = call(SyncRequest(account, "POST", PATH, null, null, true, body = body, contentType = JSON))) {
            is PersonalResult.Err -> AddOutcome.Failed(r.error)
            is PersonalResult.Ok -> {
                val o = jsonObjectOf(r.value) ?: return AddOutcome.Failed(PersonalFeedError.SERVER)
                val already = o.flag("alreadyFollowed")
                when (o.str("kind")) {
                    "show" -> AddOutcome.Show(o.str("id").orEmpty(), o.str("slug").orEmpty(), o.str("title").orEmpty(), already)
                    "personal" -> AddOutcome.Personal(already)
                    else -> AddOutcome.Failed(PersonalFeedError.SERVER)
                }
            }
        }
    }

    /**
     * Imports an OPML file: `{"followed", "addedPrivate", "alreadyFollowed", "skipped": [urls],
     * "duplicates", "shows": [{"id", "slug", "title"}]}`, the shows being the catalogue shows it followed.
     */
    fun importOpml(account: AccountId, opml: ByteArray): PersonalResult<ImportSummary> =
        when (val r = call(SyncRequest(account, "POST", "$PATH/opml", null, null, true, rawBody = opml, contentType = "text/x-opml"))) {
            is PersonalResult.Err -> r
            is PersonalResult.Ok -> jsonObjectOf(r.value)?.let { o ->
                PersonalResult.Ok(
                    ImportSummary(
                        o.int("followed") ?: 0, o.int("addedPrivate") ?: 0, o.int("alreadyFollowed") ?: 0, o.strings("skipped"), o.int("duplicates") ?: 0,
                        o.objects("shows").map { AddOutcome.Show(it.str("id").orEmpty(), it.str("slug").orEmpty(), it.str("title").orEmpty(), false) },
                    ),
                )
            } ?: PersonalResult.Err(PersonalFeedError.SERVER)
        }

    /** Stops following personal feed [feedId]. */
    fun remove(account: AccountId, feedId: String): PersonalResult<Unit> =
        when (val r = call(SyncRequest(account, "DELETE", "$PATH/$feedId", null, null, true))) {
            is PersonalResult.Err -> r
            is PersonalResult.Ok -> PersonalResult.Ok(Unit)
        }

    /** The account's personal feeds: GET `/api/personal-feeds` → `{"feeds": [{"id", "title", "image"}]}`; null when it cannot be read. */
    internal fun list(account: AccountId): List<PersonalFeed>? {
        val r = call(SyncRequest(account, "GET", PATH, null, null, true)) as? PersonalResult.Ok ?: return null
        val o = jsonObjectOf(r.value) ?: return null
        return o.objects("feeds").mapNotNull { f -> f.str("id")?.let { PersonalFeed(it, f.str("title") ?: it, f.str("image")) } }
    }

    internal fun call(request: SyncRequest): PersonalResult<String> {
        val answer = try {
            transport.exchange(request)
        } catch (e: Exception) {
            return PersonalResult.Err(PersonalFeedError.NETWORK)
        }
        val http = answer as? SyncAnswer.Http ?: return PersonalResult.Err(PersonalFeedError.NETWORK)
        if (http.status in 200..299) return PersonalResult.Ok(http.body)
        val code = jsonObjectOf(http.body)?.str("error")
        return PersonalResult.Err(
            PersonalFeedError.entries.firstOrNull { it.name == code } ?: when (http.status) {
                401, 403 -> PersonalFeedError.SIGNED_OUT
                404 -> PersonalFeedError.NOT_FOUND
                429 -> PersonalFeedError.RATE_LIMITED
                else -> PersonalFeedError.SERVER
            },
        )
    }

    private companion object {
        const val PATH = "/api/personal-feeds"
        const val JSON = "application/json"
    }
}

/**
 * The followed personal feeds of the current [account]: [personal] acts on the server; [refresh]
 * asks the server to re-read the feeds, at most as often and as many as a [RefreshBudget] allows;
 * [syncPersonal] also brings the account's library list in step with the server's feeds;
 * [pageFetch] reads a personal feed's page (slug `pf-<id>`) where the catalogue fetch cannot.
 */
class FollowedSource(
    private val transport: SyncTransport,
    private val store: () -> LocalStore,
    private val account: () -> AccountId,
    private val origin: String,
) {
    val personal = PersonalFeeds(transport)

    /** The feeds of the last sync, per account. */
    private val synced = ConcurrentHashMap<AccountId, List<PersonalFeed>>()

    /** When each show slug's page was last read, for [order]. */
    private val readAt = ConcurrentHashMap<String, Long>()

    @Volatile
    private var refreshedAtMs: Long? = null

    /**
     * Refreshes the feeds when [budget] allows ([refresh]), then reads the account's personal feeds
     * and follows each in the library (`pf:<id>`, slug `pf-<id>`), unfollowing personal feeds the
     * server no longer lists. The library stays as it is when the list cannot be read.
     */
    fun syncPersonal(budget: RefreshBudget) {
        refresh(budget)
        val acct = account()
        val feeds = personal.list(acct) ?: return
        synced[acct] = feeds
        val s = store()
        val keep = feeds.mapTo(HashSet()) { PERSONAL_PREFIX + it.id }
        s.libraryRows(acct, LibraryList.SUBSCRIPTION).filter { isPersonalId(it.id) && it.id !in keep }
            .forEach { s.setSubscription(acct, it.id, false, null, null) }
        feeds.forEach { f ->
            val id = PERSONAL_PREFIX + f.id
            val slug = PERSONAL_SLUG_PREFIX + f.id
            s.setSubscription(acct, id, true, slug, SeenRecord(RecordKind.SHOW, id, slug, f.title, f.image, "{}"))
        }
    }

    /** The synced personal feeds of [account] that its library list does not hold (a sync that could not write them), as (id, slug). */
    fun personalTargets(account: AccountId): List<Pair<String, String?>> {
        val held = store().libraryRows(account, LibraryList.SUBSCRIPTION).mapTo(HashSet()) { it.id }
        return synced[account].orEmpty().map { PERSONAL_PREFIX + it.id }.filter { it !in held }
            .map { it to PERSONAL_SLUG_PREFIX + it.removePrefix(PERSONAL_PREFIX) }
    }

    /**
     * Asks the server to re-read up to [RefreshBudget.maxFeeds] personal feeds (POST
     * `/api/personal-feeds/refresh` with `max`), unless the last refresh is younger than
     * [RefreshBudget.minAgeMs].
     */
    fun refresh(budget: RefreshBudget) {
        val last = refreshedAtMs
        if (last != null && budget.atMs - last in 0 until budget.minAgeMs) return
        val r = personal.call(SyncRequest(account(), "POST", "/api/personal-feeds/refresh", mapOf("max" to budget.maxFeeds.toString()), null, true))
        if (r is PersonalResult.Ok) refreshedAtMs = budget.atMs
    }

    /** [targets] (id, slug) with the pages read least recently first, never-read ones first in their order. */
    fun order(targets: List<Pair<String, String>>): List<Pair<String, String>> =
        targets.sortedBy { readAt[it.second] ?: Long.MIN_VALUE }

    /**
     * [fetch] for catalogue slugs; a personal slug (`pf-<id>`) reads GET
     * `/api/personal-feeds/<id>/page` instead (a show page). Every read is stamped for [order].
     */
    fun pageFetch(fetch: (String) -> ShowFetch?): (String) -> ShowFetch? = { slug ->
        readAt[slug] = System.currentTimeMillis()
        if (!slug.startsWith(PERSONAL_SLUG_PREFIX)) {
            fetch(slug)
        } else {
            val id = slug.removePrefix(PERSONAL_SLUG_PREFIX)
            when (val r = personal.call(SyncRequest(account(), "GET", "/api/personal-feeds/$id/page", null, null, true))) {
                is PersonalResult.Ok -> parseShowPage(r.value, origin)?.let { ShowFetch.Got(it) } ?: ShowFetch.Down
                is PersonalResult.Err -> if (r.error == PersonalFeedError.NOT_FOUND) ShowFetch.Missing else ShowFetch.Down
            }
        }
    }
}

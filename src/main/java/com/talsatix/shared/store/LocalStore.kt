/*
 * The on-device store: per-account settings, library lists, catalog records, playback positions,
 * the stored queue, cached screens, listening history and download rows, plus the device's
 * visited places. Each account's data is one JSON file in the store's folder, read when the store
 * opens and written again on every write.
 */
package com.talsatix.shared.store

import com.talsatix.shared.download.DownloadFailure
import com.talsatix.shared.download.DownloadOrigin
import com.talsatix.shared.download.DownloadRow
import com.talsatix.shared.download.DownloadState
import com.talsatix.shared.library.BookmarkBook
import com.talsatix.shared.library.Bookmark
import com.talsatix.shared.library.LibraryRow
import com.talsatix.shared.library.ListChanges
import com.talsatix.shared.library.SavedEpisode
import com.talsatix.shared.library.encodeBookmarks
import com.talsatix.shared.library.encodeSaved
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.PlayableKind
import com.talsatix.shared.player.QueueEntry
import com.talsatix.shared.player.decodePlayable
import com.talsatix.shared.player.encodePlayable
import com.talsatix.shared.platform.ocNowMs
import com.talsatix.shared.show.ShowPrefs
import com.talsatix.shared.show.encodeShowPrefs
import com.talsatix.shared.show.showPrefsKey
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import java.io.File
import java.io.IOException
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * The store over [dir] (created when missing). Every member is thread-safe; each write goes to
 * disk before it returns: COMMITTED when the file was written, HELD_IN_MEMORY when it could not
 * be (the value stands until the program ends), DROPPED when nothing changed.
 */
class LocalStore(
    private val dir: File,
    private val nowMs: () -> Long = { ocNowMs() },
) {
    private val accounts = HashMap<AccountId, Data>()

    init {
        dir.mkdirs()
        dir.listFiles { f -> f.name.endsWith(".json") }?.forEach { f ->
            val id = AccountId(URLDecoder.decode(f.name.removeSuffix(".json"), Charsets.UTF_8))
            runCatching { Json.parseToJsonElement(f.readText()) as? JsonObject }.getOrNull()
                ?.let { accounts[id] = decode(it) }
        }
    }

    // ---- settings ---------------------------------------------------------------------------

    /** The value of setting [key] under [account]; null when unset. */
    @Synchronized
    fun setting(account: AccountId, key: String): String? = data(account).settings[key]

    /**
     * Sets [key] to [value] under [account]. [synced] marks a setting that travels with the
     * account to its other devices (kept with the value).
     */
    @Synchronized
    fun putSetting(account: AccountId, key: String, value: String, synced: Boolean): WriteResult {
        val d = data(account)
        val wasSynced = key in d.syncedKeys
        if (d.settings[key] == value && wasSynced == synced) return WriteResult.DROPPED
        d.settings[key] = value
        if (synced) d.syncedKeys += key else d.syncedKeys -= key
        return save(account)
    }

    /** Stores [saved] as the account's saved episodes; DROPPED when [changes] is empty. */
    @Synchronized
    fun putSaved(account: AccountId, saved: List<SavedEpisode>, changes: ListChanges<SavedEpisode>): WriteResult {
        if (changes.isEmpty) return WriteResult.DROPPED
        data(account).settings[SAVED_KEY] = encodeSaved(saved)
        return save(account)
    }

    /** Stores [book] as the account's bookmarks; DROPPED when [changes] is empty. */
    @Synchronized
    fun putBookmarks(account: AccountId, book: BookmarkBook, changes: ListChanges<Bookmark>): WriteResult {
        if (changes.isEmpty) return WriteResult.DROPPED
        data(account).settings[BOOKMARKS_KEY] = encodeBookmarks(book)
        return save(account)
    }

    /** Stores one show's [prefs] (setting `show.prefs.<podcastId>`). */
    @Synchronized
    fun putShowPrefs(account: AccountId, podcastId: String, prefs: ShowPrefs): WriteResult =
        putSetting(account, showPrefsKey(podcastId), encodeShowPrefs(prefs), true)

    // ---- library lists and records ----------------------------------------------------------

    /** The rows of [list], newest first, with what the stored records tell about each. */
    @Synchronized
    fun libraryRows(account: AccountId, list: LibraryList): List<LibraryRow> {
        val d = data(account)
        val kind = kindOf(list)
        return d.members(list).entries.sortedByDescending { it.value.addedAtMs }.map { (id, m) ->
            val record = d.records[key(kind, id)]
            LibraryRow(kind, id, m.slug ?: record?.slug, record?.title, record?.artwork, addedAtMs = m.addedAtMs)
        }
    }

    /** Adds ([on]) or removes station [id] in the favourites; [record] is stored with it. */
    @Synchronized
    fun setFavouriteStation(account: AccountId, id: String, on: Boolean, slug: String?, record: SeenRecord?): WriteResult =
        setMember(account, LibraryList.FAVOURITE_STATION, id, on, slug, record)

    /** Adds ([on]) or removes book [id] in the favourite books; [record] is stored with it. */
    @Synchronized
    fun setFavouriteBook(account: AccountId, id: String, on: Boolean, slug: String?, record: SeenRecord?): WriteResult =
        setMember(account, LibraryList.FAVOURITE_BOOK, id, on, slug, record)

    /** Follows ([on]) or unfollows show [id]; [record] is stored with it. */
    @Synchronized
    fun setSubscription(account: AccountId, id: String, on: Boolean, slug: String?, record: SeenRecord?): WriteResult =
        setMember(account, LibraryList.SUBSCRIPTION, id, on, slug, record)

    /** The stored record of [kind]/[id]; null while none is stored. */
    @Synchronized
    fun readRecord(account: AccountId, kind: RecordKind, id: String): SeenRecord? = data(account).records[key(kind, id)]

    /** Stores [records] (replacing older ones of the same kind and id). */
    @Synchronized
    fun putSeen(account: AccountId, records: List<SeenRecord>): WriteResult {
        if (records.isEmpty()) return WriteResult.DROPPED
        val d = data(account)
        records.forEach { d.records[key(it.kind, it.id)] = it }
        return save(account)
    }

    /** Up to [limit] library rows with no stored record. */
    @Synchronized
    fun unfilled(account: AccountId, limit: Int): List<UnfilledRow> {
        val d = data(account)
        return LibraryList.entries.flatMap { list ->
            val kind = kindOf(list)
            d.members(list).filterKeys { key(kind, it) !in d.records }.map { (id, m) -> UnfilledRow(kind, id, m.slug) }
        }.take(limit)
    }

    /** The shows [account] follows, as feed sources. */
    @Synchronized
    fun sourceFeeds(account: AccountId): List<SourceFeed> =
        libraryRows(account, LibraryList.SUBSCRIPTION).map { SourceFeed(it.id, it.title, it.artwork) }

    /**
     * The offer to copy the guest's library rows into signed-in [account]: null for the device
     * account, once answered, or when the account already holds every guest row.
     */
    @Synchronized
    fun guestOffer(account: AccountId): GuestOffer? {
        if (account == AccountId.DEVICE || data(account).settings[OFFER_KEY] != null) return null
        return guestRows(account).size.takeIf { it > 0 }?.let { GuestOffer(it) }
    }

    /**
     * Answers the guest offer once: [add] copies the guest's rows (and their records) into
     * [account]. Returns the write's result and how many rows were copied.
     */
    @Synchronized
    fun answerGuestOffer(account: AccountId, add: Boolean): Pair<WriteResult, Int> {
        if (account == AccountId.DEVICE) return WriteResult.DROPPED to 0
        val d = data(account)
        val guest = data(AccountId.DEVICE)
        val rows = if (add) guestRows(account) else emptyList()
        for ((list, id) in rows) {
            d.members(list)[id] = guest.members(list).getValue(id)
            guest.records[key(kindOf(list), id)]?.let { d.records[key(it.kind, it.id)] = it }
        }
        d.settings[OFFER_KEY] = if (add) "added" else "declined"
        return save(account) to rows.size
    }

    // ---- positions and conflicts --------------------------------------------------------------

    /** The recorded position of [kind]/[id]; null when none. */
    @Synchronized
    fun positionOf(account: AccountId, kind: RecordKind, id: String): StoredPosition? = data(account).positions[key(kind, id)]

    /** Records [input] as the position of its record. */
    @Synchronized
    fun recordPosition(account: AccountId, input: PositionInput): WriteResult {
        val d = data(account)
        if (d.positions[key(input.kind, input.id)]?.input == input) return WriteResult.DROPPED
        d.positions[key(input.kind, input.id)] = StoredPosition(input, nowMs())
        return save(account)
    }

    /** Of the episode [ids] (media ids or record ids), those whose position is played to the end. */
    @Synchronized
    fun completedEpisodes(account: AccountId, ids: List<String>): Set<String> {
        val d = data(account)
        return ids.filter { id ->
            val record = if (PlayableKind.ofId(id) == PlayableKind.PODCAST_EPISODE) id.substringAfter(':') else id
            d.positions[key(RecordKind.EPISODE, record)]?.input?.completed == true
        }.toSet()
    }

    /** The conflict parked for [key]; null when none. */
    @Synchronized
    fun conflictOf(account: AccountId, key: PositionKey): PositionConflict? = data(account).conflicts[key(key.kind, key.id)]

    /**
     * Settles the conflict of [key]: TAKE moves the position to the other device's, KEEP leaves
     * it. DROPPED when no conflict is parked.
     */
    @Synchronized
    fun resolveConflict(account: AccountId, key: PositionKey, choice: ConflictChoice): WriteResult {
        val d = data(account)
        val conflict = d.conflicts.remove(key(key.kind, key.id)) ?: return WriteResult.DROPPED
        if (choice == ConflictChoice.TAKE) {
            val here = d.positions[key(key.kind, key.id)]?.input
                ?: PositionInput(key.kind, key.id, null, 0, null, false)
            val moved = here.copy(
                positionMs = conflict.otherMs,
                chapterId = conflict.otherChapterId ?: here.chapterId,
                chapter = conflict.otherChapter ?: here.chapter,
                completed = false,
            )
            d.positions[key(key.kind, key.id)] = StoredPosition(moved, nowMs())
        }
        return save(account)
    }

    // ---- queue, screens, history, places ----------------------------------------------------

    /** The stored queue. */
    @Synchronized
    fun queue(account: AccountId): List<QueueEntry> = data(account).queue

    /** Replaces the stored queue with [entries]. */
    @Synchronized
    fun setQueue(account: AccountId, entries: List<QueueEntry>): WriteResult {
        val d = data(account)
        if (d.queue == entries) return WriteResult.DROPPED
        d.queue = entries.toList()
        return save(account)
    }

    /** The cached answer of [screen] for [cell] (a locale or place key); null when none. */
    @Synchronized
    fun readScreen(account: AccountId, screen: String, cell: String): StoredScreen? = data(account).screens["$screen|$cell"]

    /** Caches [body] (with its [etag]) as the answer of [screen] for [cell], stamped now. */
    @Synchronized
    fun putScreen(account: AccountId, screen: String, cell: String, etag: String?, body: String): WriteResult {
        data(account).screens["$screen|$cell"] = StoredScreen(etag, body, nowMs())
        return save(account)
    }

    /** The listening history, newest first. */
    @Synchronized
    fun recents(account: AccountId): List<RecentRow> = data(account).recents.sortedByDescending { it.playedAtMs }

    /** Forgets the history row of [kind]/[id]. */
    @Synchronized
    fun removeRecent(account: AccountId, kind: RecordKind, id: String): WriteResult {
        if (!data(account).recents.removeAll { it.kind == kind && it.id == id }) return WriteResult.DROPPED
        return save(account)
    }

    /** Records a play of [kind]/[id]: it heads the history and counts once more in the tallies. */
    @Synchronized
    fun recordPlay(account: AccountId, kind: RecordKind, id: String, atMs: Long): WriteResult {
        val d = data(account)
        d.recents.removeAll { it.kind == kind && it.id == id }
        d.recents += RecentRow(kind, id, atMs)
        d.tallies[key(kind, id)] = PlayTally(kind, id, (d.tallies[key(kind, id)]?.plays ?: 0) + 1, atMs)
        return save(account)
    }

    /** The play tallies. */
    @Synchronized
    fun tallies(account: AccountId): List<PlayTally> = data(account).tallies.values.toList()

    /** The device's visited places. */
    @Synchronized
    fun places(): List<Place> = data(AccountId.DEVICE).places.values.toList()

    /** Counts a visit at [point]; returns the visits kept for it, or -1 when the write was not kept. */
    @Synchronized
    fun recordVisit(point: String, nowMs: Long): Int {
        val places = data(AccountId.DEVICE).places
        val visits = (places[point]?.visits ?: 0) + 1
        places[point] = Place(point, visits, nowMs)
        return if (save(AccountId.DEVICE) == WriteResult.COMMITTED) visits.coerceAtMost(Int.MAX_VALUE.toLong()).toInt() else -1
    }

    /** Forgets every place; returns how many there were. */
    @Synchronized
    fun forgetPlaces(): Int {
        val places = data(AccountId.DEVICE).places
        val n = places.size
        places.clear()
        save(AccountId.DEVICE)
        return n
    }

    // ---- downloads and auto-download marks ----------------------------------------------------

    /** The account's download rows. */
    @Synchronized
    fun downloads(account: AccountId): List<DownloadRow> = data(account).downloads

    /** Writes [row] for [account], replacing the row of the same item. */
    @Synchronized
    fun putDownload(account: AccountId, row: DownloadRow): WriteResult {
        val d = data(account)
        val rows = d.downloads
        if (rows.any { it == row }) return WriteResult.DROPPED
        val at = rows.indexOfFirst { it.item.id == row.item.id }
        d.downloads = if (at < 0) rows + row else rows.toMutableList().also { it[at] = row }
        return save(account)
    }

    /** Drops [account]'s download row of [itemId]. */
    @Synchronized
    fun removeDownload(account: AccountId, itemId: String): WriteResult {
        val d = data(account)
        if (d.downloads.none { it.item.id == itemId }) return WriteResult.DROPPED
        d.downloads = d.downloads.filter { it.item.id != itemId }
        return save(account)
    }

    /** Every AUTO download row on the device, of all accounts. */
    @Synchronized
    fun autoItems(): List<DownloadRow> = accounts.values.flatMap { it.downloads }.filter { it.origin == DownloadOrigin.AUTO }

    /** The unfinished AUTO downloads of [account] (null: of all accounts) as (account, item id). */
    @Synchronized
    fun autoUnfinished(account: AccountId?): List<Pair<AccountId, String>> =
        accounts.filterKeys { account == null || it == account }.flatMap { (who, d) ->
            d.downloads.filter { it.origin == DownloadOrigin.AUTO && it.state != DownloadState.DONE }.map { who to it.item.id }
        }

    /** Every item the device holds a download row for, by item id. */
    @Synchronized
    fun ownedDownloads(): Map<String, PlayableItem> =
        accounts.values.flatMap { it.downloads }.associate { it.item.id to it.item }

    /** The items auto download already picked, per show id. */
    @Synchronized
    fun autoSeen(account: AccountId): Map<String, Set<String>> =
        data(account).autoSeen.mapValues { it.value.keys.toSet() }

    /** Marks [ids] of show [showId] as picked by auto download at [atMs]. */
    @Synchronized
    fun markAutoSeen(account: AccountId, showId: String, ids: List<String>, atMs: Long): WriteResult {
        val marks = data(account).autoSeen.getOrPut(showId) { LinkedHashMap() }
        ids.forEach { marks[it] = atMs }
        return save(account)
    }

    /** Clears the auto-download mark of [itemId], whatever its show. */
    @Synchronized
    fun unmarkAutoSeen(account: AccountId, itemId: String): WriteResult {
        val seen = data(account).autoSeen
        if (seen.values.none { it.remove(itemId) != null }) return WriteResult.DROPPED
        seen.values.removeAll { it.isEmpty() }
        return save(account)
    }

    /** Keeps only the marks of show [showId] whose ids are in [keep]. */
    @Synchronized
    fun pruneAutoSeen(account: AccountId, showId: String, keep: Set<String>): WriteResult {
        val marks = data(account).autoSeen[showId] ?: return WriteResult.DROPPED
        if (!marks.keys.retainAll(keep)) return WriteResult.DROPPED
        if (marks.isEmpty()) data(account).autoSeen.remove(showId)
        return save(account)
    }

    /** Drops the marks of every show not in [followed]. */
    @Synchronized
    fun pruneAutoSeenShows(account: AccountId, followed: Set<String>): WriteResult {
        if (!data(account).autoSeen.keys.retainAll(followed)) return WriteResult.DROPPED
        return save(account)
    }

    // ---- internals --------------------------------------------------------------------------

    private class Member(val slug: String?, val addedAtMs: Long)

    private class Data {
        val settings = LinkedHashMap<String, String>()
        val syncedKeys = LinkedHashSet<String>()
        val lists = HashMap<LibraryList, LinkedHashMap<String, Member>>()
        val records = LinkedHashMap<String, SeenRecord>()
        val positions = LinkedHashMap<String, StoredPosition>()
        val conflicts = LinkedHashMap<String, PositionConflict>()
        var queue: List<QueueEntry> = emptyList()
        val screens = LinkedHashMap<String, StoredScreen>()
        val recents = ArrayList<RecentRow>()
        val tallies = LinkedHashMap<String, PlayTally>()
        val places = LinkedHashMap<String, Place>()
        val autoSeen = LinkedHashMap<String, LinkedHashMap<String, Long>>()
        var downloads: List<DownloadRow> = emptyList()

        fun members(list: LibraryList): LinkedHashMap<String, Member> = lists.getOrPut(list) { LinkedHashMap() }
    }

    private fun data(account: AccountId): Data = accounts.getOrPut(account) { Data() }

    private fun setMember(account: AccountId, list: LibraryList, id: String, on: Boolean, slug: String?, record: SeenRecord?): WriteResult {
        val d = data(account)
        val members = d.members(list)
        val had = members[id]
        if (on) {
            if (had != null && record == null && (slug == null || slug == had.slug)) return WriteResult.DROPPED
            members[id] = Member(slug ?: had?.slug, had?.addedAtMs ?: nowMs())
            record?.let { d.records[key(it.kind, it.id)] = it }
        } else {
            if (had == null) return WriteResult.DROPPED
            members.remove(id)
        }
        return save(account)
    }

    /** The guest's rows that [account] does not hold yet. */
    private fun guestRows(account: AccountId): List<Pair<LibraryList, String>> {
        val d = data(account)
        val guest = data(AccountId.DEVICE)
        return LibraryList.entries.flatMap { list -> guest.members(list).keys.filter { it !in d.members(list) }.map { list to it } }
    }

    private fun save(account: AccountId): WriteResult {
        val file = File(dir, URLEncoder.encode(account.value, Charsets.UTF_8) + ".json")
        return try {
            val tmp = File(dir, file.name + ".tmp")
            tmp.writeText(encode(data(account)).toString())
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
            WriteResult.COMMITTED
        } catch (_: IOException) {
            WriteResult.HELD_IN_MEMORY
        }
    }

    private companion object {
        const val SAVED_KEY = "saved.episodes.v1"
        const val BOOKMARKS_KEY = "saved.bookmarks.v1"
        const val OFFER_KEY = "library.guest.offer"

        fun key(kind: RecordKind, id: String) = "${kind.name}:$id"

        fun kindOf(list: LibraryList): RecordKind = when (list) {
            LibraryList.FAVOURITE_STATION -> RecordKind.STATION
            LibraryList.SUBSCRIPTION -> RecordKind.SHOW
            LibraryList.FAVOURITE_BOOK -> RecordKind.BOOK
        }

        // The file: {"settings": {k: v}, "synced": [k], "lists": {LIST: [{"id","slug"?,"at"}]},
        // "records": [{"kind","id","slug"?,"title"?,"artwork"?,"json"}], "positions": [<input> + "at"],
        // "conflicts": [{"kind","id","ms","chapterId"?,"chapter"?}], "queue": [{"id","descriptor"}],
        // "screens": {"screen|cell": {"etag"?,"body","at"}}, "recents": [{"kind","id","at"}],
        // "tallies": [{"kind","id","plays","at"}], "places": [{"point","visits","at"}],
        // "autoSeen": {show: {item: at}}, "downloads": [{"item": <descriptor>, "state", "origin",
        // "parentId"?, "chapter"?, "done", "total"?, "failure"?, "file"?, "at"}].
        fun encode(d: Data): JsonObject = buildJsonObject {
            put("settings", JsonObject(d.settings.mapValues { JsonPrimitive(it.value) }))
            put("synced", JsonArray(d.syncedKeys.map { JsonPrimitive(it) }))
            put("lists", JsonObject(d.lists.entries.associate { (list, members) ->
                list.name to JsonArray(members.map { (id, m) -> buildJsonObject { put("id", id); put("slug", m.slug); put("at", m.addedAtMs) } })
            }))
            put("records", buildJsonArray {
                d.records.values.forEach { r ->
                    add(buildJsonObject {
                        put("kind", r.kind.name); put("id", r.id); put("slug", r.slug)
                        put("title", r.title); put("artwork", r.artwork); put("json", r.json)
                    })
                }
            })
            put("positions", buildJsonArray {
                d.positions.values.forEach { p ->
                    val i = p.input
                    add(buildJsonObject {
                        put("kind", i.kind.name); put("id", i.id); put("parentId", i.parentId)
                        put("ms", i.positionMs); put("durationMs", i.durationMs); put("completed", i.completed)
                        put("chapterId", i.chapterId); put("chapter", i.chapter); put("at", p.updatedAtMs)
                    })
                }
            })
            put("conflicts", buildJsonArray {
                d.conflicts.values.forEach { c ->
                    add(buildJsonObject {
                        put("kind", c.key.kind.name); put("id", c.key.id); put("ms", c.otherMs)
                        put("chapterId", c.otherChapterId); put("chapter", c.otherChapter)
                    })
                }
            })
            put("queue", buildJsonArray { d.queue.forEach { q -> add(buildJsonObject { put("id", q.id); put("descriptor", q.descriptor) }) } })
            put("screens", JsonObject(d.screens.mapValues { (_, s) ->
                buildJsonObject { put("etag", s.etag); put("body", s.body); put("at", s.storedAtMs) }
            }))
            put("recents", buildJsonArray {
                d.recents.forEach { r -> add(buildJsonObject { put("kind", r.kind.name); put("id", r.id); put("at", r.playedAtMs) }) }
            })
            put("tallies", buildJsonArray {
                d.tallies.values.forEach { t ->
                    add(buildJsonObject { put("kind", t.kind.name); put("id", t.id); put("plays", t.plays); put("at", t.lastPlayedAtMs) })
                }
            })
            put("places", buildJsonArray {
                d.places.values.forEach { p -> add(buildJsonObject { put("point", p.point); put("visits", p.visits); put("at", p.lastVisitMs) }) }
            })
            put("autoSeen", JsonObject(d.autoSeen.mapValues { (_, marks) -> JsonObject(marks.mapValues { JsonPrimitive(it.value) }) }))
            put("downloads", buildJsonArray {
                d.downloads.forEach { r ->
                    add(buildJsonObject {
                        put("item", encodePlayable(r.item)); put("state", r.state.name); put("origin", r.origin.name)
                        put("parentId", r.parentId); put("chapter", r.chapterNumber); put("done", r.bytesDone)
                        put("total", r.bytesTotal); put("failure", r.failure?.name); put("file", r.file); put("at", r.addedAtMs)
                    })
                }
            })
        }

        fun decode(o: JsonObject): Data = Data().apply {
            o.obj("settings")?.forEach { (k, v) -> (v as? JsonPrimitive)?.contentOrNull?.let { settings[k] = it } }
            o.arr("synced").mapNotNullTo(syncedKeys) { (it as? JsonPrimitive)?.contentOrNull }
            o.obj("lists")?.forEach { (name, rows) ->
                val list = LibraryList.entries.firstOrNull { it.name == name } ?: return@forEach
                (rows as? JsonArray).orEmpty().forEach { e ->
                    val r = e as? JsonObject ?: return@forEach
                    members(list)[r.str("id") ?: return@forEach] = Member(r.str("slug"), r.long("at") ?: 0)
                }
            }
            o.objects("records").forEach { r ->
                val kind = r.kind() ?: return@forEach
                val id = r.str("id") ?: return@forEach
                records[key(kind, id)] = SeenRecord(kind, id, r.str("slug"), r.str("title"), r.str("artwork"), r.str("json") ?: "{}")
            }
            o.objects("positions").forEach { r ->
                val kind = r.kind() ?: return@forEach
                val id = r.str("id") ?: return@forEach
                val input = PositionInput(
                    kind, id, r.str("parentId"), r.long("ms") ?: 0, r.long("durationMs"),
                    (r["completed"] as? JsonPrimitive)?.booleanOrNull ?: false, r.str("chapterId"), r.long("chapter"),
                )
                positions[key(kind, id)] = StoredPosition(input, r.long("at") ?: 0)
            }
            o.objects("conflicts").forEach { r ->
                val kind = r.kind() ?: return@forEach
                val id = r.str("id") ?: return@forEach
                conflicts[key(kind, id)] = PositionConflict(PositionKey(kind, id), r.long("ms") ?: 0, r.str("chapterId"), r.long("chapter"))
            }
            queue = o.objects("queue").mapNotNull { r -> QueueEntry(r.str("id") ?: return@mapNotNull null, r.str("descriptor") ?: return@mapNotNull null) }
            o.obj("screens")?.forEach { (k, v) ->
                val s = v as? JsonObject ?: return@forEach
                screens[k] = StoredScreen(s.str("etag"), s.str("body") ?: return@forEach, s.long("at") ?: 0)
            }
            o.objects("recents").forEach { r -> recents += RecentRow(r.kind() ?: return@forEach, r.str("id") ?: return@forEach, r.long("at") ?: 0) }
            o.objects("tallies").forEach { r ->
                val kind = r.kind() ?: return@forEach
                val id = r.str("id") ?: return@forEach
                tallies[key(kind, id)] = PlayTally(kind, id, r.long("plays") ?: 0, r.long("at") ?: 0)
            }
            o.objects("places").forEach { r ->
                val point = r.str("point") ?: return@forEach
                places[point] = Place(point, r.long("visits") ?: 0, r.long("at") ?: 0)
            }
            o.obj("autoSeen")?.forEach { (show, marks) ->
                val m = (marks as? JsonObject)?.mapNotNull { (id, at) -> (at as? JsonPrimitive)?.longOrNull?.let { id to it } } ?: return@forEach
                autoSeen[show] = LinkedHashMap(m.toMap())
            }
            downloads = o.objects("downloads").mapNotNull { r ->
                DownloadRow(
                    decodePlayable(r["item"]?.toString()) ?: return@mapNotNull null,
                    DownloadState.entries.firstOrNull { it.name == r.str("state") } ?: return@mapNotNull null,
                    DownloadOrigin.entries.firstOrNull { it.name == r.str("origin") } ?: return@mapNotNull null,
                    r.str("parentId"), r.long("chapter"), r.long("done") ?: 0, r.long("total"),
                    DownloadFailure.entries.firstOrNull { it.name == r.str("failure") }, r.str("file"), r.long("at") ?: 0,
                )
            }
        }

        fun JsonObject.str(k: String): String? = (this[k] as? JsonPrimitive)?.contentOrNull
        fun JsonObject.long(k: String): Long? = (this[k] as? JsonPrimitive)?.longOrNull
        fun JsonObject.obj(k: String): JsonObject? = this[k] as? JsonObject
        fun JsonObject.arr(k: String): List<JsonElement> = (this[k] as? JsonArray).orEmpty()
        fun JsonObject.objects(k: String): List<JsonObject> = arr(k).filterIsInstance<JsonObject>()
        fun JsonObject.kind(): RecordKind? = RecordKind.entries.firstOrNull { it.name == str("kind") }
    }
}

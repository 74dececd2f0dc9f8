/*
 * What the player plays: the playable item, its kind and its record reference, the media id that
 * joins them, the position key and private/recording flags derived from it, and the descriptor
 * form the stored queue and the last-played setting keep.
 */
package com.talsatix.shared.player

import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.PositionKey
import com.talsatix.shared.store.RecordKind
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

/** What kind of thing plays; [wire] prefixes the media id ([playableId]). */
enum class PlayableKind(val wire: String) {
    RADIO("radio"),
    PODCAST_EPISODE("episode"),
    AUDIOBOOK_CHAPTER("chapter"),
    ;

    /** A live stream: no duration, no seeking, no skip, no speed. */
    val isLive: Boolean get() = this == RADIO

    companion object {
        /** The kind named by a wire word; null for an unknown one. */
        internal fun ofWire(wire: String?): PlayableKind? = entries.firstOrNull { it.wire == wire }

        /** The kind a media id carries in its prefix (`episode:123` → PODCAST_EPISODE); null when unknown. */
        fun ofId(mediaId: String): PlayableKind? = ofWire(mediaId.substringBefore(':', ""))
    }
}

/**
 * The library record behind an item: its [kind] and [id], the parent's id ([parentId]: the show of
 * an episode, the book of a chapter), the slugs that build its site paths and, for a chapter, its
 * 1-based [chapterNumber].
 */
data class PlayableRef(
    val kind: RecordKind,
    val id: String,
    val parentId: String? = null,
    val podcastSlug: String? = null,
    val episodeSlug: String? = null,
    val bookSlug: String? = null,
    val chapterNumber: Long? = null,
)

/**
 * One playable thing. [id] is the media id ([playableId] of [kind] and the record id), [source]
 * the stream or media URL, [durationMs] null for a live stream or an unknown length,
 * [stationSlug] the station of a radio item.
 */
data class PlayableItem(
    val id: String,
    val kind: PlayableKind,
    val title: String,
    val source: String,
    val subtitle: String? = null,
    val artwork: String? = null,
    val durationMs: Long? = null,
    val stationSlug: String? = null,
    val ref: PlayableRef? = null,
)

/** The media id of a record of [kind]: `<wire>:<id>`, e.g. `episode:123`. */
fun playableId(kind: PlayableKind, id: String): String = "${kind.wire}:$id"

/**
 * The record a position of [item] is kept under: an episode by its own id, a chapter under its
 * book (the chapter goes with the position). Null for a live item or one without its record.
 */
fun positionKeyOf(item: PlayableItem): PositionKey? {
    val ref = item.ref ?: return null
    return when (item.kind) {
        PlayableKind.RADIO -> null
        PlayableKind.PODCAST_EPISODE -> PositionKey(RecordKind.EPISODE, ref.id)
        PlayableKind.AUDIOBOOK_CHAPTER -> ref.parentId?.let { PositionKey(RecordKind.BOOK, it) }
    }
}

/** Whether [item] comes from a private feed (show slugs `pf-<feed>`), which is never shared or bookmarked. */
fun isPrivate(item: PlayableItem): Boolean = item.ref?.podcastSlug?.startsWith(PRIVATE_SLUG_PREFIX) == true

/** Whether [item] is a recording: an on-demand item with no catalog record, played from a local file. */
fun isRecording(item: PlayableItem): Boolean =
    !item.kind.isLive && item.ref == null && item.source.startsWith("file:")

private const val PRIVATE_SLUG_PREFIX = "pf-"

/** One stored-queue row: the item's media [id] and its [descriptor] ([decodePlayable] reads it back). */
data class QueueEntry(val id: String, val descriptor: String)

/** The account the last-played [item] was played under (setting `playback.last`). */
data class LastPlayed(val account: AccountId, val item: PlayableItem)

/**
 * Whether an item may stand in the stored queue: its media id's prefix names its own kind and it
 * has a source to play. Anything else is a junk row.
 */
fun queueAccepts(item: PlayableItem): Boolean =
    PlayableKind.ofId(item.id) == item.kind && item.source.isNotBlank()

/** The stored-queue row of [item], or null when the queue does not accept it ([queueAccepts]). */
fun queueEntryOf(item: PlayableItem): QueueEntry? =
    if (queueAccepts(item)) QueueEntry(item.id, encodePlayable(item).toString()) else null

/**
 * The item a descriptor holds, or null when it does not parse. Reads
 * `{"id", "kind": "radio"|"episode"|"chapter", "title", "source", "subtitle"?, "artwork"?,
 * "durationMs"?, "stationSlug"?, "ref"?: {"kind": RecordKind name, "id", "parentId"?,
 * "podcastSlug"?, "episodeSlug"?, "bookSlug"?, "chapterNumber"?}}`.
 */
fun decodePlayable(descriptor: String?): PlayableItem? =
    descriptor?.let { parse(it) }?.let(::playableOf)

/**
 * The `playback.last` setting: `{"account", "item": <descriptor object>}`. Null when unset, not
 * parsing, or without an account or item.
 */
fun decodeLastPlayed(value: String?): LastPlayed? {
    val o = value?.let { parse(it) } ?: return null
    val account = o.text("account") ?: return null
    val item = (o["item"] as? JsonObject)?.let(::playableOf) ?: return null
    return LastPlayed(AccountId(account), item)
}

/**
 * Where a stored-queue load starts: the index of the last-played item in [queued], or -1 when
 * there is none or it is not in the queue.
 */
fun storedAnchor(queued: List<PlayableItem>, last: PlayableItem?): Int =
    if (last == null) -1 else queued.indexOfFirst { it.id == last.id }

/** The descriptor object of [item], as [decodePlayable] reads it. */
fun encodePlayable(item: PlayableItem): JsonObject = buildJsonObject {
    put("id", JsonPrimitive(item.id))
    put("kind", JsonPrimitive(item.kind.wire))
    put("title", JsonPrimitive(item.title))
    put("source", JsonPrimitive(item.source))
    item.subtitle?.let { put("subtitle", JsonPrimitive(it)) }
    item.artwork?.let { put("artwork", JsonPrimitive(it)) }
    item.durationMs?.let { put("durationMs", JsonPrimitive(it)) }
    item.stationSlug?.let { put("stationSlug", JsonPrimitive(it)) }
    item.ref?.let { r ->
        put(
            "ref",
            buildJsonObject {
                put("kind", JsonPrimitive(r.kind.name))
                put("id", JsonPrimitive(r.id))
                r.parentId?.let { put("parentId", JsonPrimitive(it)) }
                r.podcastSlug?.let { put("podcastSlug", JsonPrimitive(it)) }
                r.episodeSlug?.let { put("episodeSlug", JsonPrimitive(it)) }
                r.bookSlug?.let { put("bookSlug", JsonPrimitive(it)) }
                r.chapterNumber?.let { put("chapterNumber", JsonPrimitive(it)) }
            },
        )
    }
}

private fun playableOf(o: JsonObject): PlayableItem? {
    val kind = PlayableKind.ofWire(o.text("kind")) ?: return null
    return PlayableItem(
        id = o.text("id") ?: return null,
        kind = kind,
        title = o.text("title") ?: return null,
        source = o.text("source") ?: return null,
        subtitle = o.text("subtitle"),
        artwork = o.text("artwork"),
        durationMs = (o["durationMs"] as? JsonPrimitive)?.longOrNull,
        stationSlug = o.text("stationSlug"),
        ref = (o["ref"] as? JsonObject)?.let { r ->
            val refKind = RecordKind.entries.firstOrNull { it.name == r.text("kind") } ?: return null
            PlayableRef(
                kind = refKind,
                id = r.text("id") ?: return null,
                parentId = r.text("parentId"),
                podcastSlug = r.text("podcastSlug"),
                episodeSlug = r.text("episodeSlug"),
                bookSlug = r.text("bookSlug"),
                chapterNumber = (r["chapterNumber"] as? JsonPrimitive)?.longOrNull,
            )
        },
    )
}

private fun parse(text: String): JsonObject? =
    try {
        Json.parseToJsonElement(text) as? JsonObject
    } catch (e: IllegalArgumentException) {
        null
    }

private fun JsonObject.text(key: String): String? =
    (this[key] as? JsonPrimitive)?.takeUnless { it is JsonNull }?.contentOrNull

/*
 * The small types LocalStore reads and writes: record kinds, library lists, write results, stored
 * screens and positions, records seen in the catalog, rows still to fill, conflict choices and the
 * guest offer.
 */
package com.talsatix.shared.store

/** The kind of a stored record. */
enum class RecordKind { STATION, SHOW, EPISODE, BOOK, CHAPTER }

/** A library list; [name] is the prefix of its membership keys (`FAVOURITE_STATION:<id>`). */
enum class LibraryList { FAVOURITE_STATION, SUBSCRIPTION, FAVOURITE_BOOK }

/**
 * How a write ended: COMMITTED to disk, HELD_IN_MEMORY when the disk write failed but the value
 * stands until the program ends, DROPPED when nothing changed.
 */
enum class WriteResult { COMMITTED, DROPPED, HELD_IN_MEMORY }

/** A cached server answer for an offline screen: its [etag], [body] and when it was stored. */
data class StoredScreen(
    val etag: String?,
    val body: String,
    val storedAtMs: Long,
)

/** The record a position belongs to: an episode, or a book (its chapter is in the position). */
data class PositionKey(
    val kind: RecordKind,
    val id: String,
)

/**
 * A position to record: where [id] (of [kind], under [parentId]: the show of an episode) stands,
 * its length when known, and whether it was played to the end. A book's position also names its
 * chapter ([chapterId], [chapter] number).
 */
data class PositionInput(
    val kind: RecordKind,
    val id: String,
    val parentId: String?,
    val positionMs: Long,
    val durationMs: Long?,
    val completed: Boolean,
    val chapterId: String? = null,
    val chapter: Long? = null,
)

/** A recorded position: the [input] written last and when ([updatedAtMs]). */
data class StoredPosition(
    val input: PositionInput,
    val updatedAtMs: Long,
)

/**
 * The other device's position for [key], parked until the user chooses: [otherMs] in
 * [otherChapterId] (chapter number [otherChapter]) for a book, or in the episode itself.
 */
data class PositionConflict(
    val key: PositionKey,
    val otherMs: Long,
    val otherChapterId: String?,
    val otherChapter: Long?,
)

/** The answer to a position conflict: TAKE the other device's position or KEEP this one's. */
enum class ConflictChoice { TAKE, KEEP }

/**
 * A catalog record seen on a page, kept so a library row can show it offline: [json] is the
 * record as the server sent it.
 */
data class SeenRecord(
    val kind: RecordKind,
    val id: String,
    val slug: String?,
    val title: String?,
    val artwork: String?,
    val json: String,
)

/** A library row whose record is not stored yet: what a fill request needs. */
data class UnfilledRow(
    val kind: RecordKind,
    val id: String,
    val slug: String?,
)

/** The guest's library rows ([rows]) a signed-in account may take over once. */
data class GuestOffer(val rows: Int)

/** The clock that scheduling runs on: never goes back. */
fun interface StoreClock {
    fun monotonicMs(): Long
}

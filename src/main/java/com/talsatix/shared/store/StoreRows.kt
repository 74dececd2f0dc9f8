/*
 * Rows LocalStore hands out that no other package defines: listening history, play tallies, visited
 * places and the account's followed feeds.
 */
package com.talsatix.shared.store

/** One history row: what was played and when. */
data class RecentRow(
    val kind: RecordKind,
    val id: String,
    val playedAtMs: Long,
)

/** How often [kind]/[id] was played, and when last. */
data class PlayTally(
    val kind: RecordKind,
    val id: String,
    val plays: Long,
    val lastPlayedAtMs: Long,
)

/** A place listened at ([point], a coarse location key) with its visit count. */
data class Place(
    val point: String,
    val visits: Long,
    val lastVisitMs: Long,
)

/** A followed show as a feed source: its id, title and image (names as the feed table has them). */
data class SourceFeed(
    val show_id: String,
    val show_title: String?,
    val image_url: String?,
)

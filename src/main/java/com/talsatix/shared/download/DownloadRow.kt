/*
 * The stored download rows: one per item the device keeps (or is fetching) on disk, with its
 * state, who asked for it, its progress and why it failed; plus the outcomes of asking for one.
 */
package com.talsatix.shared.download

import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.PlayableKind

/** Where a download stands. */
enum class DownloadState { QUEUED, DOWNLOADING, DONE, FAILED }

/** Who asked for a download: the listener, or the auto-downloader. */
enum class DownloadOrigin { MANUAL, AUTO }

/** Why a download failed. */
enum class DownloadFailure { NETWORK, DISK_FULL, HTTP, GONE }

/**
 * One download. [parentId] is the show of an episode or the book of a chapter; [chapterNumber]
 * orders a book's chapters; [bytesTotal] is null until the server tells the size; [file] is the
 * local file's path once done.
 */
data class DownloadRow(
    val item: PlayableItem,
    val state: DownloadState,
    val origin: DownloadOrigin,
    val parentId: String?,
    val chapterNumber: Long? = null,
    val bytesDone: Long = 0,
    val bytesTotal: Long? = null,
    val failure: DownloadFailure? = null,
    val file: String? = null,
    val addedAtMs: Long = 0,
)

/** The answer to adding a download. */
enum class DownloadAdd {
    /** Queued as a new download. */
    QUEUED,
    /** A failed or removed row was queued again. */
    REQUEUED,
    /** The item is already downloaded or on its way. */
    ALREADY,
    /** No room left on the disk. */
    REFUSED_DISK_FULL,
    /** The item only streams (no file to fetch). */
    REFUSED_STREAM_ONLY,
    /** Live radio has nothing to download. */
    REFUSED_LIVE,
}

/** What a manual download does when it is asked for. */
enum class StartDecision {
    /** Start at once. */
    START,
    /** Ask whether to start now on a metered network or wait for Wi-Fi. */
    ASK,
}

/** Counts over one book's chapter rows. */
data class BookSummary(val total: Int, val done: Int, val active: Int, val failed: Int)

/** The summary of [rows]: all of them, done, queued or downloading, and failed. */
fun bookSummary(rows: List<DownloadRow>): BookSummary = BookSummary(
    total = rows.size,
    done = rows.count { it.state == DownloadState.DONE },
    active = rows.count { it.state == DownloadState.QUEUED || it.state == DownloadState.DOWNLOADING },
    failed = rows.count { it.state == DownloadState.FAILED },
)

/** The whole percent of [bytesDone] in [bytesTotal]; null when the size is unknown or zero. */
fun percentOf(bytesDone: Long, bytesTotal: Long?): Int? {
    if (bytesTotal == null || bytesTotal <= 0) return null
    return (bytesDone.coerceIn(0, bytesTotal) * 100 / bytesTotal).toInt()
}

/** Media that only streams: playlists and live-stream formats, which have no file to fetch. */
private val STREAM_ONLY = Regex("""\.(m3u8?|pls|asx|xspf)(\?.*)?$""", RegexOption.IGNORE_CASE)

/**
 * Null when [item] can be downloaded; otherwise why not: live radio, or a source that only
 * streams (no http(s) file).
 */
fun downloadable(item: PlayableItem): DownloadAdd? {
    if (item.kind == PlayableKind.RADIO) return DownloadAdd.REFUSED_LIVE
    val href = item.source
    if (!href.startsWith("http://") && !href.startsWith("https://")) return DownloadAdd.REFUSED_STREAM_ONLY
    if (STREAM_ONLY.containsMatchIn(href)) return DownloadAdd.REFUSED_STREAM_ONLY
    return null
}

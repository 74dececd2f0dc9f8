package com.talsatix.app.download

import com.talsatix.shared.download.BookSummary
import com.talsatix.shared.download.DownloadFailure
import com.talsatix.shared.download.DownloadOrigin
import com.talsatix.shared.download.DownloadRow
import com.talsatix.shared.download.DownloadState
import com.talsatix.shared.download.downloadable
import com.talsatix.shared.download.percentOf
import com.talsatix.shared.player.PlayableItem
import com.talsatix.ui.strings.OcStr

/** What tapping the download affordance does for a single row. */
fun downloadAction(row: DownloadRow?): DownloadAction = when {
    row == null -> DownloadAction.ADD
    // Every other state, including queued, downloading and done, offers removal.
    row.state == DownloadState.FAILED -> DownloadAction.RETRY
    else -> DownloadAction.REMOVE
}

/**
 * The label key for the download affordance. [waiting] marks a queued row as
 * waiting for the network.
 */
fun downloadLabelKey(
    row: DownloadRow?,
    percent: Int?,
    waiting: Boolean,
    /** Whether the current network is unmetered. */
    unmetered: Boolean = true,
    /** Whether the row is held until Wi-Fi is available. */
    wifiHeld: Boolean = false,
): OcStr =
    when {
        // Branch order matters: a done or failed row never shows a queued or waiting label.
        row == null -> OcStr.downloads_download
        row.state == DownloadState.DONE -> OcStr.downloads_done
        row.state == DownloadState.FAILED ->
            if (row.failure == DownloadFailure.DISK_FULL) OcStr.downloads_failed_space else OcStr.downloads_failed
        // A queued auto-download (or Wi-Fi-held) row on a metered network waits for Wi-Fi.
        row.state == DownloadState.QUEUED &&
            (row.origin == DownloadOrigin.AUTO || wifiHeld) && !unmetered ->
            OcStr.auto_downloads_waiting_wifi
        // This comes after the Wi-Fi branch, so it only covers queued rows that may start on the
        // current network.
        row.state == DownloadState.QUEUED ->
            if (waiting) OcStr.downloads_waiting_network else OcStr.downloads_queued
        // Active with a live percent.
        percent != null -> OcStr.downloads_progress
        // Active but no progress yet.
        else -> OcStr.downloads_queued
    }

/** The label key for a whole book's affordance, from its summary. */
fun bookDownloadLabelKey(
    summary: BookSummary,
    chapters: Int,
    waiting: Boolean,
): OcStr =
    when {
        summary.total == 0 -> OcStr.downloads_download_book
        // Active outranks failed and partial. For example, one chapter downloading and one failed
        // still shows progress.
        summary.active > 0 ->
            if (waiting && summary.done == 0) OcStr.downloads_waiting_network else OcStr.downloads_book_progress
        summary.failed > 0 -> OcStr.downloads_failed
        // Some chapters are saved but not all, such as 3 of 10, so offer the rest.
        summary.total < chapters -> OcStr.downloads_download_book
        else -> OcStr.downloads_done
    }

/** The per-item percent for a row: the live event value, else derived bytes. */
fun percentFor(ui: DownloadsUi, row: DownloadRow): Int? =
    ui.percent[row.item.id] ?: percentOf(row.bytesDone, row.bytesTotal)

/**
 * None saved -> add; active -> remove; failed -> retry; partially saved -> add
 * the remainder; all saved -> remove.
 */
fun bookDownloadAction(
    summary: BookSummary,
    chapters: Int,
): DownloadAction =
    when {
        // The branch order matches bookDownloadLabelKey, so the label always describes what a tap
        // does.
        summary.total == 0 -> DownloadAction.ADD
        summary.active > 0 -> DownloadAction.REMOVE
        summary.failed > 0 -> DownloadAction.RETRY
        summary.total < chapters -> DownloadAction.ADD
        else -> DownloadAction.REMOVE
    }

/** Which glyph to draw, from row state + live progress. */
fun downloadGlyph(row: DownloadRow?, percent: Int?): DownloadGlyph =
    when {
        row == null -> DownloadGlyph.NONE
        row.state == DownloadState.DONE -> DownloadGlyph.DONE
        row.state == DownloadState.FAILED -> DownloadGlyph.FAILED
        // A downloading row with no percent yet falls through to the queued glyph.
        row.state == DownloadState.DOWNLOADING && percent != null -> DownloadGlyph.PROGRESS
        else -> DownloadGlyph.QUEUED
    }

/** Look up an item's row, for affordances that show a single item. */
fun DownloadsUi.rowOf(itemId: String): DownloadRow? = rows.firstOrNull { it.item.id == itemId }

/** A book may be downloaded when it has chapters and [downloadable] reports nothing for any of them. */
fun bookDownloadable(chapters: List<PlayableItem>): Boolean =
    chapters.isNotEmpty() && chapters.none { downloadable(it) != null }

package com.talsatix.app.player

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

import com.talsatix.app.library.NoteSheet
import com.talsatix.shared.library.Bookmark
import com.talsatix.shared.player.GoToKind
import com.talsatix.shared.player.GoToTarget
import com.talsatix.shared.player.PlaybackPort
import com.talsatix.ui.log.UiLog

/**
 * The player's sheet host. Renders ONLY the sheet matching the single active [PlayerSheet]
 * (or none), so no sibling sheet is shown at the same time. The bookmark note editor opens on
 * top when [PlayerParts.saved] is set and a bookmark was just added.
 */
@Composable
internal fun PlayerSheets(
    port: PlaybackPort,
    parts: PlayerParts,
    sheet: PlayerSheet?,
    onSheet: (PlayerSheet?) -> Unit,
    onGoTo: (GoToTarget) -> Unit,
    onBookmarks: (() -> Unit)? = {},
) {
    // Log whenever the active sheet changes, including the initial state.
    LaunchedEffect(sheet) { UiLog.i(TAG, "sheet=${sheet?.name ?: "NONE"}") }
    val now = port.now
    // Held outside the sheet switch, so the note editor outlives the BOOKMARK sheet closing.
    var note by remember { mutableStateOf<Bookmark?>(null) }
    val saved = parts.saved
    val close = { onSheet(null) }

    when (sheet) {
        null -> Unit
        PlayerSheet.SONGS -> SongsSheet(parts.info, close) { screen ->
            onGoTo(GoToTarget(GoToKind.ARTIST, screen))
        }
        PlayerSheet.SOUND -> {
            // Show the sound sheet when a sound controller is supplied or the speed can be adjusted.
            if (parts.sound != null || speedSheetOpen(now)) {
                // Picking a speed also closes the sheet.
                SoundSheet(now, parts.sound, { port.setSpeed(it); close() }, close)
            }
        }
        PlayerSheet.QUEUE -> QueueSheet(port, close, onGoTo)
        // With no sleep controller nothing is drawn, though the active sheet stays SLEEP.
        PlayerSheet.SLEEP -> parts.sleep?.let { SleepSheet(it, now, parts.info, close) }
        PlayerSheet.ACTIONS -> {
            // Keyed on the media id, so the go-to target and item are fetched again only when the
            // playing item changes, not on every recomposition.
            val goTo = remember(now?.mediaId) { port.goTo() }
            val item = remember(now?.mediaId) { port.nowItem() }
            val hasQueue = !port.queue.isEmpty()
            val ui = parts.info.station.ui.value
            PlayerActionSheet(
                now = now,
                goTo = goTo,
                item = item,
                onSound = { onSheet(PlayerSheet.SOUND) },
                onSleep = { onSheet(PlayerSheet.SLEEP) },
                parts = parts,
                onGoTo = onGoTo,
                positionMs = port::positionMs,
                onBookmark = { note = it },
                queued = hasQueue,
                onClearQueue = { port.clearUpNext() },
                station = ui?.station,
                onDismiss = close,
                onBookmarks = onBookmarks ?: {},
            )
        }
        PlayerSheet.BOOKMARK -> {
            // Add the bookmark as a side effect rather than in the composition body, then close
            // the sheet. The note editor may open afterwards through the callback.
            LaunchedEffect(Unit) {
                // The item is read when the effect runs, so the bookmark lands on whatever is
                // playing at that moment.
                val item = port.nowItem()
                if (saved != null && item != null) {
                    saved.addBookmark(item, item.subtitle, port.positionMs()) { note = it }
                }
                // Runs even when nothing was saved, so the sheet never stays on BOOKMARK and the
                // effect runs again on each new entry.
                close()
            }
        }
    }

    // The note editor for a freshly added bookmark, shown only when a bookmark flow was supplied.
    val b = note
    if (saved != null && b != null) {
        NoteSheet(
            positionMs = b.positionMs,
            initial = b.note,
            onSave = { txt -> saved.setNote(b.id, txt); note = null },
            onDismiss = { note = null },
        )
    }
}

// Log tag for sheet changes in [PlayerSheets].
private const val TAG = "OcNowPlaying"

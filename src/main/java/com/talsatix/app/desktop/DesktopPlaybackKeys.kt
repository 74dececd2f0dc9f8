/*
 * The media keys of the desktop player (play/pause, stop, next, previous): next and previous do
 * what the remote setting names for the kind of item playing, and the stations they step through
 * are the favourite or recent ones kept in LocalStore.
 */
package com.talsatix.app.desktop

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import com.talsatix.app.playback.RemoteAction
import com.talsatix.app.playback.RemoteController
import com.talsatix.shared.catalog.parseCatalogStation
import com.talsatix.shared.catalog.stationPlayable
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.SkipDir
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.LibraryList
import com.talsatix.shared.store.LocalStore
import com.talsatix.shared.store.RecordKind
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/**
 * The media keys for [port]: [remote] says what next/previous do for the playing kind, and
 * [stations] lists the stations they step through for FAVOURITES and RECENTS.
 */
class DesktopPlaybackKeys(
    private val port: DesktopPlayback,
    private val remote: RemoteController,
    private val stations: (RemoteAction) -> List<PlayableItem>,
) {
    /** Handles a media key pressed in the window; false for any other key. */
    fun onKey(event: KeyEvent): Boolean {
        if (event.type != KeyEventType.KeyDown) return false
        val playing = port.now?.playing == true
        when (event.key) {
            Key.MediaPlayPause -> port.toggle()
            Key.MediaPlay -> if (!playing) port.toggle()
            Key.MediaPause -> if (playing) port.toggle()
            Key.MediaStop -> port.stop()
            Key.MediaNext -> step(true)
            Key.MediaPrevious -> step(false)
            else -> return false
        }
        return true
    }

    /** Next ([forward]) or previous, as the remote setting of the playing kind says. */
    fun step(forward: Boolean) {
        val item = port.nowItem() ?: return
        val dir = if (forward) SkipDir.FORWARD else SkipDir.BACK
        when (val action = remote.actionFor(item.kind)) {
            RemoteAction.OFF -> Unit
            RemoteAction.SKIP -> port.skip(dir)
            RemoteAction.EPISODE -> row(forward) { true }
            RemoteAction.CHAPTER -> row(forward) { it.ref?.parentId == item.ref?.parentId }
            RemoteAction.CHAPTER_ELSE_SKIP -> {
                if (item.ref?.kind != RecordKind.CHAPTER || !row(forward) { it.ref?.parentId == item.ref.parentId }) port.skip(dir)
            }
            RemoteAction.FAVOURITES, RemoteAction.RECENTS -> {
                val list = stations(action).takeIf { it.isNotEmpty() } ?: return
                val at = list.indexOfFirst { it.id == item.id }
                // From a station outside the list, next starts at its first and previous at its last.
                val next = when {
                    at < 0 -> if (forward) 0 else list.size - 1
                    else -> Math.floorMod(at + if (forward) 1 else -1, list.size)
                }
                port.playNow(list[next])
            }
        }
    }

    /** Plays the queue row after (or before) the current one when it [fits]; false when it does not or there is none. */
    private fun row(forward: Boolean, fits: (PlayableItem) -> Boolean): Boolean {
        val to = port.queueCurrent + if (forward) 1 else -1
        val target = port.itemAt(to) ?: return false
        if (!fits(target)) return false
        port.playAt(to)
        return true
    }
}

/**
 * The favourite (FAVOURITES) or recently played (RECENTS) stations of [account] kept in [store],
 * as live items; a station whose record is not stored, or has no stream, is left out.
 */
fun storedStations(store: () -> LocalStore, account: () -> AccountId, origin: String): (RemoteAction) -> List<PlayableItem> =
    { action ->
        val s = store()
        val acct = account()
        val ids = when (action) {
            RemoteAction.FAVOURITES -> s.libraryRows(acct, LibraryList.FAVOURITE_STATION).map { it.id }
            RemoteAction.RECENTS -> s.recents(acct).filter { it.kind == RecordKind.STATION }.map { it.id }
            else -> emptyList()
        }
        ids.distinct().mapNotNull { id ->
            val json = s.readRecord(acct, RecordKind.STATION, id)?.json ?: return@mapNotNull null
            val o = runCatching { Json.parseToJsonElement(json) as? JsonObject }.getOrNull() ?: return@mapNotNull null
            parseCatalogStation(o, origin)?.let { stationPlayable(it, emptyMap()) }
        }
    }

/*
 * Seeks an item to a position in milliseconds; when that seek fails, it plays the item and keeps
 * retrying the seek through the given scheduler.
 */
package com.talsatix.app.show

import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.PlaybackPort
import com.talsatix.shared.player.positionKeyOf

private const val SEEK_POLL_MS = 150L

private const val SEEK_POLLS = 40

fun seekOrPlay(playback: PlaybackPort, item: PlayableItem, ms: Long, schedule: (Long, () -> Unit) -> Unit) {
    val key = positionKeyOf(item) ?: return
    if (playback.seekToPlace(key, null, ms)) {
        if (playback.playingId != item.id) playback.toggle()
        return
    }
    playback.playNow(item)
    var tries = 0
    lateinit var poll: () -> Unit
    // A failed seek reschedules this poll until tries reaches 40, so at most 40 polls run, 150 ms
    // apart, about 6 seconds in all.
    poll = {
        if (!playback.seekToPlace(key, null, ms) && ++tries < SEEK_POLLS) schedule(SEEK_POLL_MS, poll)
    }
    schedule(SEEK_POLL_MS, poll)
}

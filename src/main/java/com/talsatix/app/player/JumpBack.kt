package com.talsatix.app.player

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.talsatix.shared.player.BackPill
import com.talsatix.shared.player.JumpCause
import com.talsatix.shared.player.PlaybackPort
import com.talsatix.shared.player.SeekBy
import com.talsatix.shared.player.backPillFor

// "Tap to return" chip after a transcript/chapter jump: take the reader
// back to where the jump came from. State lives here (the store is Compose);
// the decision lives in the pure backPillFor. Expires after 8s; any manual seek
// or item change clears it (the caller passes `clear`).
class JumpBack(private val now: () -> Long, private val schedule: (Long, Runnable) -> () -> Unit, private val log: (String) -> Unit) {
    var pill: BackPill? by mutableStateOf(null)
        private set
    var itemId: String? = null
        private set

    private var cancel: (() -> Unit)? = null
    private var ticket = 0

    // [seek] performs the actual reposition.
    fun jump(seek: (Long, SeekBy) -> Unit, mediaId: String, fromMs: Long, toMs: Long, cause: JumpCause) {
        // The seek always happens, even when backPillFor returns null and no pill is shown.
        seek(toMs, seekByOf(cause))
        val next = backPillFor(fromMs, toMs, cause, now()) ?: return
        // Clearing the old pill first cancels its timer and logs REPLACED.
        if (pill != null) clearPill("REPLACED")
        pill = next
        itemId = mediaId
        // Whole seconds, truncated: returnMs 95500 logs returnS=95.
        log("back pill show cause=${cause.name} returnS=${next.returnMs / 1000}")
        ticket++
        val my = ticket
        // The ticket check makes a stale timer a no-op if cancel did not stop it.
        cancel = schedule(8000L, Runnable { if (my == ticket) clearPill("EXPIRE") })
    }

    fun jump(client: PlaybackPort, mediaId: String, fromMs: Long, toMs: Long, cause: JumpCause) =
        jump({ ms, by -> client.seekTo(ms, by) }, mediaId, fromMs, toMs, cause)

    // [seek] repositions to the remembered return point; then the pill is spent.
    fun back(seek: (Long, SeekBy) -> Unit) {
        val p = pill ?: return
        log("back pill tap returnS=${p.returnMs / 1000}")
        seek(p.returnMs, SeekBy.BACK_PILL)
        // drop, not clearPill, so a tap logs no clear reason.
        drop()
    }

    fun back(client: PlaybackPort) = back { ms, by -> client.seekTo(ms, by) }

    // A manual seek or item change clears the pill.
    fun clear(reason: String) {
        if (pill != null) clearPill(reason)
    }

    private fun clearPill(reason: String) {
        drop()
        log("back pill clear reason=$reason")
    }

    private fun drop() {
        // Bumping the ticket voids any pending expiry callback.
        ticket++
        cancel?.invoke()
        cancel = null
        pill = null
        itemId = null
    }
}

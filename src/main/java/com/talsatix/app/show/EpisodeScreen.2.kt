package com.talsatix.app.show

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocClickable
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.PlaybackPort
import com.talsatix.ui.icons.OcIcon
import com.talsatix.ui.icons.ocIcon

/**
 * The position to share the show **at**: the current player position when this item is
 * playing, otherwise the saved place of an in-progress episode. Truncated to whole seconds.
 */
private fun sharePosition(
    playback: PlaybackPort?,
    item: PlayableItem?,
    state: EpisodePageState,
    place: EpisodePlace?,
): Long? {
    item ?: return null
    val posMs = when {
        // When this item is the one playing, the live player position is used even if a saved
        // place exists.
        playback?.playingId == item.id -> playback.positionMs()
        state == EpisodePageState.IN_PROGRESS -> place?.positionMs
        else -> null
    }
    if (posMs == null || posMs < 1_000L) return null // nothing meaningful to time from
    // Integer division drops the fraction, so 83_450 ms becomes 83_000 ms. Values of 999 ms or
    // less never reach this point.
    return (posMs / 1_000L) * 1_000L // whole-second, fraction-free
}

/** Trailing icon-button row holding the share action. */
@Composable
private fun ShareRow(label: String, onShare: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = OcDimens.screenPadding, vertical = 0.dp),
        horizontalArrangement = Arrangement.End,
    ) {
        Box(
            modifier = Modifier.ocClickable(label, Role.Button, onShare),
            contentAlignment = Alignment.Center,
        ) {
            // The icon has no description of its own because the enclosing Box receives the label.
            Icon(
                painter = ocIcon(OcIcon.share),
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onBackground,
            )
        }
    }
}

/** Logs the timestamp tap, then seeks to it or starts playback there. */
private fun playAtTime(
    controller: EpisodeController,
    playback: PlaybackPort,
    item: PlayableItem,
    seconds: Long,
    schedule: (Long, () -> Unit) -> Unit,
) {
    // isCurrentItem is read before seekOrPlay, so it records whether this item was already playing
    // at the time of the tap.
    controller.logTimeTap(seconds, isCurrentItem = playback.playingId == item.id)
    // The tap time is in seconds and the player takes milliseconds, so 90 s becomes 90_000 ms.
    seekOrPlay(playback, item, seconds * 1_000L, schedule)
}

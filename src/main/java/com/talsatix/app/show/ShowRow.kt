package com.talsatix.app.show

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.talsatix.shared.catalog.CatalogEpisode
import com.talsatix.shared.catalog.hoursMinutes
import com.talsatix.shared.show.EpisodeKind
import com.talsatix.shared.show.EpisodeState
import com.talsatix.shared.show.episodeMeta
import com.talsatix.ui.playback.LocalPlayback
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString
import kotlinx.coroutines.delay

private const val SEP = " · "
private val LEAD_ART = 56.dp
private val LEAD_CORNER = 10.dp
private const val ROW_PLAY_TICK_MS = 500L

@Composable
private fun lengthText(seconds: Long): String {
    val hm = hoursMinutes(seconds)
    return when {
        // Under an hour shows at least one minute, so a 20-second clip reads 1 min.
        hm.h == 0 -> OcStr.show_min.ocString(hm.m.coerceAtLeast(1).toString())
        hm.m == 0 -> OcStr.show_hr.ocString(hm.h.toString())
        else -> OcStr.show_hr_min.ocString(hm.h.toString(), hm.m.toString())
    }
}

/**
 * Remaining time is truncated to whole seconds and floored at 60, so 90500 ms shows 1 min and 10 s
 * shows 1 min, never zero.
 */
@Composable
private fun leftText(leftMs: Long): String =
    OcStr.show_page_left.ocString(lengthText((leftMs / 1000).coerceAtLeast(60)))

/**
 * Meta line under an episode title: the tag (trailer, bonus or season/episode),
 * the date, the play status or length, and the download text, joined by [SEP].
 * Null when none of them is present.
 */
@Composable
fun rowMetaLine(
    episode: CatalogEpisode,
    state: EpisodeState,
    series: Boolean,
    downloadText: String?,
    date: String?,
): String? {
    val meta = episodeMeta(episode)
    val tag = when {
        meta.kind == EpisodeKind.TRAILER -> OcStr.show_trailer.ocString()
        meta.kind == EpisodeKind.BONUS -> OcStr.show_bonus.ocString()
        // Trailer and bonus are checked first, so they keep their tag even outside a series.
        !series -> null
        meta.season != null && meta.number != null ->
            OcStr.show_season_ep.ocString(meta.season.toString(), meta.number.toString())
        meta.number != null -> OcStr.show_ep.ocString(meta.number.toString())
        else -> null
    }
    val length = meta.seconds?.takeIf { it > 0 }?.let { lengthText(it) }
    val status = when (state) {
        EpisodeState.Played -> OcStr.show_page_played.ocString()
        is EpisodeState.InProgress -> state.leftMs?.let { leftText(it) } ?: length
        EpisodeState.Unplayed -> length
    }
    return listOfNotNull(tag, date, status, downloadText)
        .joinToString(SEP) { it }
        .ifEmpty { null }
}

// --- Current-episode play bar -----------------

/** Live playback state for the row of [itemId], or null when there is no
 *  playback or this row isn't the loaded episode. The position is polled
 *  every [ROW_PLAY_TICK_MS] while the row is the loaded one. */
@Composable
fun rememberRowPlay(itemId: String?): RowPlay? {
    val playback = LocalPlayback.current ?: return null
    val now = playback.now
    // The loaded media id takes precedence over playingId.
    if (itemId == null || (now?.mediaId ?: playback.playingId) != itemId) return null
    val durationMs = now?.durationMs?.takeIf { it > 0 }
    var position by remember(itemId) { mutableLongStateOf(playback.positionMs()) }
    // Restarting on each play/pause change re-reads the position at once instead of waiting a
    // tick; the loop stops when the row leaves composition.
    LaunchedEffect(itemId, now?.playing) {
        while (true) {
            position = playback.positionMs()
            delay(ROW_PLAY_TICK_MS)
        }
    }
    // Buffering counts as playing.
    val active = now?.playing == true || now?.buffering == true
    // Progress is 0 and leftMs null without a known duration; 30000 of 120000 ms gives 0.25 and
    // 90000 left.
    return RowPlay(
        playing = active,
        progress = if (durationMs != null)
            (position.toFloat() / durationMs).coerceIn(0f, 1f) else 0f,
        leftMs = durationMs?.let { (it - position).coerceAtLeast(0L) },
    )
}

private fun Modifier.nowBand(on: Boolean, accent: Color) = if (!on) this else drawBehind {
    drawRect(accent)
}

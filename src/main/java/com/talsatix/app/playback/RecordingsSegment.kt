/*
 * The Library's Recordings segment: what the host recorder records now (with Stop), the guide
 * shows it has scheduled, and the finished recordings, which play on a tap.
 */
package com.talsatix.app.playback

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.talsatix.app.home.SectionHeading
import com.talsatix.app.player.GuideRecordTarget
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocTestId
import com.talsatix.app.ui.OcRow
import com.talsatix.shared.player.PlayableItem
import com.talsatix.ui.locale.LocalOcLocale
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString
import java.time.Instant

/** One recording: the [item] that plays it, made from [startedMs]. */
data class Recording(val item: PlayableItem, val startedMs: Long)

/** The host recorder as the Recordings segment reads it; its lists are Compose-observable. */
interface Recordings {
    /** What records now. */
    val running: List<Recording>

    /** The guide shows scheduled to record. */
    val upcoming: List<GuideRecordTarget>

    /** The finished recordings, newest first. */
    val ready: List<Recording>

    /** Stops what [stationSlug] records. */
    fun stop(stationSlug: String)
}

/** The Recordings segment over [recordings]; a ready row hands its item to [play]. */
@Composable
fun RecordingsSegment(recordings: Recordings, state: LazyListState, play: (PlayableItem) -> Unit) {
    val locale = LocalOcLocale.current
    fun date(ms: Long) = locale.mediumDate(Instant.ofEpochMilli(ms).toString())
    LazyColumn(Modifier.fillMaxSize(), state = state, contentPadding = PaddingValues(vertical = OcDimens.smallGap)) {
        if (recordings.running.isNotEmpty()) {
            item { SectionHeading(ocString(OcStr.desktop_record_now_title)) }
            items(recordings.running, key = { "now:" + it.item.id }) { r ->
                OcRow(r.item.title, ocString(OcStr.desktop_record_badge_recording), null, trailing = {
                    TextButton({ r.item.stationSlug?.let(recordings::stop) }, Modifier.ocTestId("recordings.stop")) {
                        Text(ocString(OcStr.desktop_record_stop))
                    }
                })
            }
        }
        if (recordings.upcoming.isNotEmpty()) {
            item { SectionHeading(ocString(OcStr.desktop_record_upcoming_title)) }
            items(recordings.upcoming, key = { "up:" + it.stationSlug + it.showId + it.startMs }) { t ->
                OcRow(ocString(OcStr.desktop_record_name_at_station, t.showName, t.stationName), date(t.startMs), t.stationLogo)
            }
        }
        if (recordings.ready.isNotEmpty()) {
            item { SectionHeading(ocString(OcStr.desktop_record_ready_title)) }
            items(recordings.ready, key = { "ready:" + it.item.id }) { r ->
                OcRow(r.item.title, date(r.startedMs), null, Modifier.ocTestId("recordings.ready"), onClick = { play(r.item) })
            }
        }
        item {
            Text(
                ocString(OcStr.desktop_record_footer),
                Modifier.padding(OcDimens.screenPadding),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

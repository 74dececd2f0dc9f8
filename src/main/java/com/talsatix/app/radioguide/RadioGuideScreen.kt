/*
 * The radio guide screen: day tabs for today and the next six days, a filter over the shows,
 * one card per show with its current or next airing, and a sheet with the show's airings and
 * its station.
 */
package com.talsatix.app.radioguide

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import com.talsatix.app.browse.FilterField
import com.talsatix.app.detail.DetailState
import com.talsatix.app.player.GuideRecordTarget
import com.talsatix.app.player.LocalRecordSlot
import com.talsatix.app.search.SearchButton
import com.talsatix.app.station.LocalStationOpen
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocClickable
import com.talsatix.app.ui.Artwork
import com.talsatix.app.ui.DetailNotice
import com.talsatix.app.ui.DetailSkeleton
import com.talsatix.app.ui.OcBottomSheet
import com.talsatix.app.ui.TextTabs
import com.talsatix.shared.radioguide.Airing
import com.talsatix.shared.radioguide.GuideEntry
import com.talsatix.shared.sync.Reachability
import com.talsatix.ui.platform.ocDeviceOffsetSeconds
import com.talsatix.ui.platform.ocZoneOffsetSeconds
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString
import kotlinx.coroutines.delay
import java.time.DayOfWeek
import java.time.Instant
import java.time.ZoneId

/** How many airings a card lists before "+N more". */
private const val CARD_AIRINGS = 2

/** The radio guide: the day picked in the tabs is open, the others closed; leaving closes all. */
@Composable
fun RadioGuideScreen(
    controller: RadioGuideController,
    reachability: Reachability,
    modifier: Modifier = Modifier,
) {
    // Saveable, so the picked day (0 is today) and the filter survive recreation; the open sheet
    // does not.
    var day by rememberSaveable { mutableStateOf(0) }
    var filter by rememberSaveable { mutableStateOf("") }
    val openId = remember { mutableStateOf<String?>(null) }
    // The clock the cards read; ticks every 30 s so "Live" follows the airings.
    val now = remember { mutableLongStateOf(controller.nowMs()) }
    // Tied to this controller, so the loop is cancelled when the screen leaves composition or the
    // controller changes.
    LaunchedEffect(controller) { while (true) { delay(30_000); now.longValue = controller.nowMs() } }
    // Tells the controller the picked day each time it changes; nothing is undone on dispose,
    // because close handles leaving.
    DisposableEffect(controller, day) {
        controller.select(day)
        onDispose { }
    }
    // Runs only when the screen leaves or the controller changes, not on a day change.
    DisposableEffect(controller) { onDispose { controller.close() } }
    // Passes each new reachability value to the controller, which can then react to the device
    // going offline or coming back.
    LaunchedEffect(reachability) { controller.onReachability(reachability) }

    val ui = controller.ui(day)
    val guide = ui.value
    // Recomputed on each 30 s tick in the device zone, so the day labels move forward shortly
    // after local midnight.
    val today = remember(now.longValue) {
        Instant.ofEpochMilli(now.longValue).atZone(ZoneId.systemDefault()).toLocalDate()
    }
    // Seven labels, today and the next six days, in the same order as the day index.
    val labels = (0..6).map { ocString(dayName(today.plusDays(it.toLong()).dayOfWeek)) }
    val cards = guide?.entries.orEmpty()
        .filter { filter.isBlank() || it.title.contains(filter.trim(), true) || it.host?.contains(filter.trim(), true) == true }
        .map { e -> GuideCard(e, e.airings.firstOrNull { it.endMs > now.longValue }) }

    Column(modifier.fillMaxSize()) {
        TextTabs(labels = labels, selected = day, group = ocString(OcStr.radio_guide_main)) { day = it }
        FilterField(ocString(OcStr.radio_guide_search), filter, { filter = it }, Modifier.padding(vertical = OcDimens.smallGap))
        LazyColumn(Modifier.fillMaxWidth().weight(1f), verticalArrangement = Arrangement.spacedBy(OcDimens.smallGap)) {
            when {
                // While there is no guide, OK shows the skeleton as loading does; offline and
                // unavailable both offer a retry for the same day.
                guide == null -> item(key = "state", contentType = "state") {
                    when (ui.state) {
                        DetailState.LOADING, DetailState.OK -> DetailSkeleton()
                        DetailState.OFFLINE ->
                            DetailNotice(null, ocString(OcStr.radio_guide_offline), { controller.retry(day) })
                        DetailState.NOT_FOUND, DetailState.UNAVAILABLE ->
                            DetailNotice(null, ocString(OcStr.radio_guide_unavailable), { controller.retry(day) })
                    }
                }
                // Shown when the loaded guide has no entries left after the filter, including a
                // day with no shows.
                cards.isEmpty() -> item(
                    key = "empty",
                    contentType = "state",
                    content = ComposableSingletonsRadioGuideScreenKt.lambda1202486800,
                )
                else -> items(cards.size, key = { "g:${cards[it].entry.id}" }, contentType = { "card" }) { i ->
                    val card = cards[i]
                    // Passes the guide's zone so card times match the show sheet.
                    GuideCardRow(card, CARD_AIRINGS, now.longValue, guide.zone) { openId.value = card.entry.id }
                }
            }
        }
    }
    // Looked up in the current day's entries; after a day change the sheet stays hidden unless the
    // new day has the same id.
    val open = guide?.entries?.firstOrNull { it.id == openId.value }
    if (open != null) ShowSheet(open, guide.zone, now.longValue) { openId.value = null }
}

/**
 * One show: its image, title, host and station, the first [shown] airings still to end after
 * [now] (a running one marked Live) in [zone] (the guide's, as on the show's sheet) and "+N more"
 * for the rest. A tap opens the show's sheet.
 */
@Composable
internal fun GuideCardRow(card: GuideCard, shown: Int, now: Long, zone: String? = null, onOpen: () -> Unit) {
    val e = card.entry
    // Airings that end after now, so one already running still counts.
    val ahead = e.airings.filter { it.endMs > now }
    Row(
        Modifier
            .fillMaxWidth()
            .ocClickable(e.title, Role.Button, onOpen)
            .heightIn(min = OcDimens.rowMinHeight)
            .padding(horizontal = OcDimens.screenPadding, vertical = OcDimens.rowPadding),
        horizontalArrangement = Arrangement.spacedBy(OcDimens.gap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Falls back to the station logo when the show has no image.
        Artwork(e.image ?: e.stationLogo, null, Modifier.size(OcDimens.rowArtwork).clip(RoundedCornerShape(OcDimens.cardCorner)))
        Column(Modifier.weight(1f)) {
            Text(e.title, style = MaterialTheme.typography.titleMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
            e.host?.let {
                Text(ocString(OcStr.radio_guide_hosted_by, it), style = MaterialTheme.typography.bodySmall)
            }
            Text(e.stationName, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            val first = card.airing
            val live = ocString(OcStr.radio_guide_live)
            // Only the card's first ahead airing can read Live, and only once it has started;
            // later ones always show their times.
            val times = ahead.take(shown).joinToString("  ") { a ->
                if (a == first && a.startMs <= now) live else airingText(a, zone)
            }
            // With 5 airings ahead and 2 shown this is 3, giving "+3 more"; zero or less adds
            // nothing.
            val more = ahead.size - shown
            // A show with no airings left shows no times line.
            if (times.isNotEmpty()) {
                Text(
                    if (more > 0) "$times  ${ocString(OcStr.radio_guide_plus_more, more.toString())}" else times,
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.primary,
                )
            }
        }
    }
}

/**
 * The show's sheet: title, host, every airing of the day in the guide's zone, its station. Where
 * the recorder schedules shows, an airing not over by [now] on a station with an id has "Schedule".
 */
@Composable
private fun ShowSheet(entry: GuideEntry, zone: String, now: Long, onClose: () -> Unit) {
    val openStation = LocalStationOpen.current
    // Null when there is no record slot or it does not schedule shows, which hides every Schedule
    // button.
    val record = LocalRecordSlot.current?.takeIf { it.offersShows }
    OcBottomSheet(onDismissRequest = onClose, title = entry.title) {
        Column(
            Modifier.padding(horizontal = OcDimens.screenPadding).padding(bottom = OcDimens.screenPadding),
            verticalArrangement = Arrangement.spacedBy(OcDimens.smallGap),
        ) {
            Text(entry.title, style = MaterialTheme.typography.titleLarge, color = MaterialTheme.colorScheme.onBackground)
            entry.host?.let { Text(ocString(OcStr.radio_guide_hosted_by, it), style = MaterialTheme.typography.bodyMedium) }
            entry.airings.forEach { a ->
                Text(airingText(a, zone), style = MaterialTheme.typography.bodyMedium)
                val stationId = entry.stationId
                // Needs a recorder, a station id and an airing not yet over.
                if (record != null && stationId != null && a.endMs > now) {
                    SearchButton(ocString(OcStr.desktop_record_schedule), {
                        record.openShow(
                            GuideRecordTarget(
                                stationId, entry.stationSlug, entry.stationName, entry.stationLogo, entry.streamUrl,
                                entry.id, entry.title, a.startMs, a.endMs,
                            ),
                        )
                        // Closes the sheet after handing the airing to the recorder.
                        onClose()
                    }, modifier = Modifier.testTag("radioguide.schedule"))
                }
            }
            // Closes the sheet before opening the station.
            SearchButton(entry.stationName, { onClose(); openStation(entry.stationSlug, null) }, primary = true)
            SearchButton(ocString(OcStr.radio_guide_close), onClose)
        }
    }
}

/** `HH:mm–HH:mm` of [a] in [zone] (the guide's), or the device's zone when null or unknown. */
private fun airingText(a: Airing, zone: String?): String {
    fun hm(ms: Long): String {
        // Uses the guide zone's offset at that instant, or the device's when the zone is null or
        // has no known offset.
        val offset = zone?.let { ocZoneOffsetSeconds(it, ms) } ?: ocDeviceOffsetSeconds(ms)
        // Minutes since local midnight, wrapped into one day: 23:30 UTC with a +3600 s offset
        // gives 1410 + 60 = 1470, and 1470 mod 1440 = 30, shown as 00:30.
        val minutes = Math.floorMod(ms / 60_000L + offset / 60, 1440L)
        return "%02d:%02d".format(minutes / 60, minutes % 60)
    }
    return "${hm(a.startMs)}–${hm(a.endMs)}"
}

/**
 * Maps each weekday to its short label string for the day tabs.
 */
private fun dayName(d: DayOfWeek): OcStr = when (d) {
    DayOfWeek.MONDAY -> OcStr.radio_guide_day_mon
    DayOfWeek.TUESDAY -> OcStr.radio_guide_day_tue
    DayOfWeek.WEDNESDAY -> OcStr.radio_guide_day_wed
    DayOfWeek.THURSDAY -> OcStr.radio_guide_day_thu
    DayOfWeek.FRIDAY -> OcStr.radio_guide_day_fri
    DayOfWeek.SATURDAY -> OcStr.radio_guide_day_sat
    DayOfWeek.SUNDAY -> OcStr.radio_guide_day_sun
}

package com.talsatix.app.library

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.talsatix.app.store.LibraryView
import com.talsatix.app.theme.OcDimens
import com.talsatix.shared.library.FollowedShow
import com.talsatix.shared.library.LibraryRow
import com.talsatix.shared.library.orderShows
import com.talsatix.shared.library.unplayedByShow
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.platform.ocNowMs
import com.talsatix.ui.locale.LocalOcLocale
import com.talsatix.ui.platform.ocDaysBetween
import com.talsatix.ui.platform.ocIsoUtc
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/** Display label for an episode's publish time: Today / Yesterday /
 *  weekday name (within a week) / short date. Re-runs when the locale changes. */
@Composable
fun dateLabel(publishedMs: Long): String {
    val days = ocDaysBetween(publishedMs, ocNowMs())
    return when {
        days == 0L -> ocString(OcStr.latest_today)
        days == 1L -> ocString(OcStr.latest_yesterday)
        // Values from 2 to 6 get a weekday name; any other value, including 7 or more, falls
        // through to a short date, and an empty label when that returns null.
        days in 2..6L -> LocalOcLocale.current.weekday(publishedMs)
        else -> LocalOcLocale.current.shortDate(ocIsoUtc(publishedMs), ocNowMs()) ?: ""
    }
}

/** Order the followed shows via [orderShows] with each tile's unplayed badge + pinned flag.
 *  Memoized so it is computed once per episode/catalog change, not per recomposition. */
@Composable
private fun rememberShowTiles(
    view: LibraryView,
    latest: LatestController,
): List<Triple<FollowedShow, Int, Boolean>> {
    val ui = latest.ui
    // Time stays in the keys (per minute) so the unplayed counts advance as time progresses.
    val now = ocNowMs()
    // Dividing by 60_000 buckets time per minute: 119_999 and 60_000 both give 1, so the tiles are
    // rebuilt only when the minute changes, not on every recomposition.
    return remember(view.podcasts, ui, now / 60_000) {
        // The title falls back to the slug, then to "", so it is never null.
        val shows = view.podcasts.map { FollowedShow(it.id, it.slug, it.title ?: it.slug ?: "", it.artwork) }
        val newestPublished = HashMap<String, Long>()
        for (e in ui.all) {
            // An unseen show starts at Long.MIN_VALUE, so its first episode always wins and the
            // map ends up holding each show's newest publish time.
            if ((newestPublished[e.showId] ?: Long.MIN_VALUE) < e.publishedMs) {
                newestPublished[e.showId] = e.publishedMs
            }
        }
        val counts = unplayedByShow(ui.all, ui.followed, now, ui.played)
        orderShows(shows, ui.pins, newestPublished).map { show ->
            Triple(show, counts[show.id] ?: 0, ui.pins.contains(show.id))
        }
    }
}

@Composable
private fun ShowsList(
    view: LibraryView,
    latest: LatestController,
    push: (Screen) -> Unit,
    unfollow: (LibraryRow) -> Unit,
    privateRows: List<PersonalRow>,
    removePrivate: (PersonalRow) -> Unit,
) {
    val tiles = rememberShowTiles(view, latest)
    val showById = remember(view.podcasts) { view.podcasts.associateBy { it.id } }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(vertical = OcDimens.smallGap),
    ) {
        // Keying by show id lets each row keep its state when pins or new episodes reorder the
        // list.
        items(tiles, key = { (show, _, _) -> show.id }) { (show, unplayed, pinned) ->
            ShowTile(
                show = show,
                unplayed = unplayed,
                pinned = pinned,
                onTap = { push(Screen.ShowPage(show.slug ?: show.title)) },
                onPinToggle = { latest.togglePin(show.id) },
                onUnplayedTap = { push(Screen.Latest) },
            )
        }
        items(privateRows) { row ->
            PersonalShowRow(
                row = row,
                onRemove = { removePrivate(row) },
            )
        }
    }
}

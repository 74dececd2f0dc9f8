/*
 * Builds the show screen's episode metadata line and its load-more footer. episodeMetaLine takes
 * the episode's kind, season, number and length from episodeMeta and picks a localized label and
 * duration text. It keeps only the parts that are present. ShowMore switches on MoreState, wiring
 * the loadMore action to the idle button and retry to the failure notice.
 */
package com.talsatix.app.show

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.talsatix.app.home.PlateButton
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.ui.DetailNotice
import com.talsatix.app.ui.DetailSkeleton
import com.talsatix.shared.catalog.CatalogEpisode
import com.talsatix.shared.catalog.hoursMinutes
import com.talsatix.shared.show.EpisodeKind
import com.talsatix.shared.show.episodeMeta
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

private const val SEP = " · "

const val ABOUT_LINES = 3

/** Joins the episode's kind or number label, the date and the length with SEP; null when all are missing. */
@Composable
fun episodeMetaLine(episode: CatalogEpisode, date: String?): String? {
    val m = episodeMeta(episode)
    val label = when (m.kind) {
        EpisodeKind.TRAILER -> ocString(OcStr.show_trailer)
        EpisodeKind.BONUS -> ocString(OcStr.show_bonus)
        // A normal episode gets a label only when it has a number, so a season without a number
        // yields no label.
        EpisodeKind.NORMAL -> when {
            m.season != null && m.number != null ->
                ocString(OcStr.show_season_ep, "${m.season}", "${m.number}")
            m.number != null -> ocString(OcStr.show_ep, "${m.number}")
            else -> null
        }
    }
    // A missing, zero or negative length is dropped, so the line then has no duration part.
    val duration = m.seconds?.takeIf { it > 0 }?.let { secs ->
        val hm = hoursMinutes(secs)
        when {
            // Under an hour only minutes are shown, floored at 1, so a length whose minutes come
            // out as 0 still reads as 1.
            hm.h == 0 -> ocString(OcStr.show_min, "${hm.m.coerceAtLeast(1)}")
            // Whole hours leave out the minutes, so 2 hours and 0 minutes uses the hours-only
            // form.
            hm.m == 0 -> ocString(OcStr.show_hr, "${hm.h}")
            else -> ocString(OcStr.show_hr_min, "${hm.h}", "${hm.m}")
        }
    }
    // When the label, date and duration are all null, ifEmpty returns null instead of an empty
    // string.
    return listOfNotNull(label, date, duration).joinToString(SEP).ifEmpty { null }
}

/** Load-more footer: a button when idle, a skeleton while loading, an inline notice with retry when failed. */
@Composable
fun ShowMore(state: MoreState, actions: ShowActions) {
    when (state) {
        MoreState.IDLE -> {
            val text = ocString(OcStr.search_load_more)
            PlateButton(
                text, text, actions.loadMore,
                Modifier.padding(horizontal = OcDimens.screenPadding),
            )
        }
        MoreState.LOADING -> DetailSkeleton()
        MoreState.FAILED -> DetailNotice(
            null, ocString(OcStr.show_unavailable), actions.retry,
        )
    }
}

/*
 * Builds the content of the now-playing info panel. sectionInput reduces the InfoReads for the
 * current target (station, episode or chapter) to flags, and nowSections turns those flags into an
 * ordered list of sections. nowInfoItems then adds one lazy item per section. Chapters are listed
 * by chapterRows instead, using an id list that queueIdsOf can build by position, while infoLine
 * gives a one-line text summary of the result.
 */
package com.talsatix.app.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import com.talsatix.app.book.BookAbout
import com.talsatix.app.book.ChapterLine
import com.talsatix.app.book.ChapterRow
import com.talsatix.app.detail.DetailState
import com.talsatix.app.show.EpisodeShowRow
import com.talsatix.app.station.StationAbout
import com.talsatix.app.station.StationAboutWide
import com.talsatix.app.station.StationActions
import com.talsatix.app.station.StationJustPlayed
import com.talsatix.app.station.StationOnAir
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocClickable
import com.talsatix.app.ui.OcArtworkTile
import com.talsatix.shared.catalog.BookPage
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.player.GoToKind
import com.talsatix.shared.player.GoToTarget
import com.talsatix.shared.player.NowInfoTarget
import com.talsatix.shared.player.NowSection
import com.talsatix.shared.player.NowSectionInput
import com.talsatix.shared.player.nowSections
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/**
 * Cap on the just-played list: with 12 recent plays, only the first 8 are passed to
 * StationJustPlayed.
 */
private const val LIVE_PLAYED_MAX = 8

// Detail states that count as a failed fetch.
private fun failed(state: DetailState) =
    state == DetailState.OFFLINE || state == DetailState.UNAVAILABLE

// Projects what the reads carry onto the input of the shared section fold.
internal fun sectionInput(r: InfoReads): NowSectionInput {
    // Only an EPISODE-kind go-to counts here, for every target kind, and the GO_TO section later
    // renders that same episode target.
    val hasLnk = r.goTo.any { it.kind == GoToKind.EPISODE }
    // A null target yields an input with only target set, and every other flag keeps its default.
    return when (r.target) {
        null -> NowSectionInput(target = null)
        is NowInfoTarget.Station -> {
            // A null live read makes both onAir and recent false.
            val onAir = r.live?.onAir != null
            val recent = r.live?.recent?.isNotEmpty() == true
            // A station has detail when any of its three parts is present, so a station with only
            // recent plays still counts.
            val page = r.station.value != null
            NowSectionInput(
                target = r.target,
                onAir = onAir,
                recent = recent,
                stationPage = page,
                hasGoTo = hasLnk,
                unavailable = failed(r.station.state),
                hasDetail = onAir || recent || page,
                recs = r.related.value?.related?.isNotEmpty() == true,
            )
        }
        is NowInfoTarget.Episode -> {
            // Blank text does not count as about text, so a description of only spaces gives about
            // = false.
            val ep = r.episode.value
            NowSectionInput(
                target = r.target,
                episodePage = ep != null,
                about = ep?.description?.isNotBlank() == true,
                hasGoTo = hasLnk,
                unavailable = failed(r.episode.state),
                hasDetail = ep != null,
            )
        }
        is NowInfoTarget.Chapter -> {
            // The chapters flag comes from chapterCount alone, so it can be true while the book
            // page is still null.
            val book = r.book.value
            NowSectionInput(
                target = r.target,
                bookPage = book != null,
                chapters = r.chapterCount > 0,
                hasGoTo = hasLnk,
                unavailable = failed(r.book.state),
                hasDetail = book != null,
            )
        }
    }
}

/**
 * The section order is decided entirely by nowSections, and this call only feeds it the projected
 * input.
 */
internal fun sectionsOf(r: InfoReads): List<NowSection> = nowSections(sectionInput(r))

// Maps each queue position to its id; positions without a row stay empty.
internal fun queueIdsOf(rows: List<Pair<Int, String>>, count: Int): List<String> {
    // A negative count becomes an empty list, because the ArrayList that MutableList builds
    // rejects a negative capacity.
    val ids = MutableList(count.coerceAtLeast(0)) { "" }
    for ((index, id) in rows) {
        // Rows with out-of-range positions are dropped, and a later row for the same position
        // wins. For example, rows (0,"a"), (2,"c"), (5,"x") with count 3 give ["a", "", "c"].
        if (index in ids.indices) ids[index] = id
    }
    return ids
}

// One-line summary of the target kind and its sections.
internal fun infoLine(kind: String, sections: List<NowSection>): String =
    "info kind=$kind sections=${sections.joinToString(",") { it.name }.ifEmpty { "NONE" }}"

/**
 * Adds one lazy item per entry of [sections]. With [wide], the station about
 * uses its wide form and related stations are left out.
 */
internal fun LazyListScope.nowInfoItems(
    sections: List<NowSection>,
    r: InfoReads,
    stationName: String,
    actions: InfoActions,
    wide: Boolean = false,
) {
    // A station recommendation is opened by wrapping its screen in an ARTIST-kind target and
    // routing it through actions.goTo.
    val stationActs = StationActions(
        openWeb = actions.openWeb,
        openScreen = { recScreen -> actions.goTo(GoToTarget(GoToKind.ARTIST, recScreen)) },
    )
    // Item keys come from the section name, so each section may appear at most once, because
    // LazyList rejects duplicate keys.
    sections.forEachIndexed { idx, section ->
        item(key = "info:${section.name}", contentType = section.name) {
            // The first item carries the details content description.
            val details = ocString(OcStr.np_details)
            val anchor = if (idx == 0) Modifier.semantics { contentDescription = details }
                         else Modifier
            Column(modifier = anchor) {
                when (section) {
                    // When a section's data is null, its item is an empty Column that draws
                    // nothing.
                    NowSection.ON_AIR -> r.live?.onAir?.let { StationOnAir(it, stationActs) }
                    NowSection.PLAYED -> r.live?.let {
                        StationJustPlayed(it.recent.take(LIVE_PLAYED_MAX), stationActs)
                    }
                    NowSection.STATION_ABOUT -> r.station.value?.let {
                        // The related read may be null and is passed on as it stands.
                        if (wide) StationAboutWide(it, r.related.value, stationActs)
                        else StationAbout(it, r.related.value, stationActs)
                    }
                    NowSection.BOOK_ABOUT -> r.book.value?.let { BookAbout(it) }
                    NowSection.CHAPTERS -> Unit // rendered by chapterRows
                    NowSection.QUIET ->
                        Text(
                            ocString(OcStr.np_section_unavailable),
                            modifier = Modifier.padding(horizontal = OcDimens.screenPadding),
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    // Row for the episode's show; opens its go-to target or the show screen.
                    NowSection.SHOW -> r.episode.value?.let { ep ->
                        val label = ocString(OcStr.go_to_show)
                        // A SHOW go-to target is preferred. Without one, the row falls back to the
                        // show screen built from the episode's podcast slug.
                        val target = r.goTo.firstOrNull { it.kind == GoToKind.SHOW }
                            ?: GoToTarget(GoToKind.SHOW, Screen.Show(ep.podcast.slug))
                        EpisodeShowRow(ep, label = label) { actions.goTo(target) }
                    }
                    NowSection.EPISODE_ABOUT -> Unit
                    // Go-to row for the episode target, if any.
                    NowSection.GO_TO -> {
                        // This is null when no EPISODE target exists, and GoToRow receives it as
                        // it is.
                        val target = r.goTo.firstOrNull { it.kind == GoToKind.EPISODE }
                        GoToRow(OcStr.go_to_episode, target, actions.goTo)
                    }
                    // Row for the playing book; opens its go-to target or the book screen.
                    NowSection.BOOK -> r.book.value?.let { b ->
                        BookRow(b) {
                            // The target is looked up when the row is clicked, not when it is
                            // composed, so it uses the go-to list of the current composition.
                            val target = r.goTo.firstOrNull { it.kind == GoToKind.BOOK }
                            when (target) {
                                null -> actions.goTo(GoToTarget(GoToKind.BOOK, Screen.Book(b.slug)))
                                else -> actions.goTo(target)
                            }
                        }
                    }
                    // Related stations, narrow layout only.
                    NowSection.RELATED -> if (!wide) {
                        // With wide set, related stations are skipped here, and the wide station
                        // about receives them instead.
                        r.related.value?.related?.let { rel -> NowRelated(rel, actions.playStation) }
                    }
                }
            }
        }
    }
}

/**
 * Adds one lazy item per chapter row. The key uses the chapter id at the same position, or the
 * index as text when no id exists. The row whose id equals currentId is marked current, and a
 * click reports both the index and the id.
 */
internal fun LazyListScope.chapterRows(
    rows: List<ChapterRow>,
    chapterIds: List<String>,
    currentId: String,
    actions: InfoActions,
) {
    items(
        rows.size,
        key = { i -> "chapter:${chapterIds.getOrElse(i) { i.toString() }}" },
        contentType = { "chapter" },
    ) { i ->
        val id = chapterIds.getOrElse(i) { "" }
        // rows and chapterIds are matched by position, so they must be in the same chapter order.
        val ch = rows[i]
        // The id is "" when chapterIds is shorter than rows.
        ChapterLine(ch, id == currentId, { actions.chapter(i, id) }, null)
    }
}

/**
 * Renders a row for the playing book with its cover tile, a title of up to two lines and an
 * optional one-line author. The whole row is the click target.
 */
@Composable
private fun BookRow(book: BookPage, open: () -> Unit) {
    val colors = MaterialTheme.colorScheme
    // The row is clickable as a button labelled with the go-to-book string, and it keeps at least
    // the standard row height.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .ocClickable(ocString(OcStr.go_to_book), Role.Button, open)
            .heightIn(min = OcDimens.rowMinHeight)
            .padding(horizontal = OcDimens.screenPadding, vertical = OcDimens.rowPadding),
        horizontalArrangement = Arrangement.spacedBy(OcDimens.gap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        OcArtworkTile(url = book.cover, title = book.title)
        // The weight gives the text column all the width left after the artwork and the gap, so
        // long titles are ellipsized instead of pushing the tile.
        Column(Modifier.weight(1f)) {
            Text(
                book.title,
                style = MaterialTheme.typography.titleMedium,
                color = colors.primary,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // When the author is null, only the title line is shown.
            book.author?.let {
                Text(
                    it,
                    style = MaterialTheme.typography.bodyMedium,
                    color = colors.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

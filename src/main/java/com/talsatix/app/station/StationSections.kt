/*
 * Builds the Compose sections of a station page: an on-air strip, a just-played list, and a narrow
 * and a wide About section. TrackLine draws each song row for both the on-air card and the history
 * list. StationAbout gathers language, stream and website into one facts card. StationAboutWide
 * takes genres, detail rows and links from the stationGenreNames, stationDetailRows and
 * stationLinks helpers and passes them to FactsCard. Fact and link rows travel as lists of
 * composable lambdas, so a card can put dividers between only the rows that exist, and every
 * navigation goes through StationActions.
 */
package com.talsatix.app.station

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import com.talsatix.app.home.SectionHeading
import com.talsatix.app.player.TrackVideoAction
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocClickable
import com.talsatix.app.theme.ocTestId
import com.talsatix.app.ui.ExpandableText
import com.talsatix.app.ui.GenreChip
import com.talsatix.app.ui.OcArtworkTile
import com.talsatix.shared.music.songTarget
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.station.StationProfileView
import com.talsatix.shared.station.StationRecord
import com.talsatix.shared.station.StationSocial
import com.talsatix.shared.station.TrackRow
import com.talsatix.ui.icons.OcIcon
import com.talsatix.ui.icons.ocIcon
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString
import java.util.Locale

/**
 * Collapsed line count for the narrow About text; the wide layout allows WIDE_ABOUT_LINES before
 * "read more".
 */
private const val ABOUT_LINES = 4
/**
 * Joins parts of an accessibility label, e.g. title "Song" and artist "Band" give "Song · Band".
 */
private const val SEP = " · "
private const val WIDE_ABOUT_LINES = 6

// One song line: artwork, title and artist, plus a video action. Opens the song page when a target exists.
@Composable
private fun TrackLine(
    track: TrackRow,
    actions: StationActions,
    modifier: Modifier = Modifier,
    inCard: Boolean = false,
) {
    val colors = MaterialTheme.colorScheme
    // A null target leaves the row with no click handler and no test id.
    val target = songTarget(track.songSlug, track.artistSlug)
    // Inside a card the container already supplies padding, so only standalone rows add screen
    // padding.
    val base = if (inCard) {
        modifier.fillMaxWidth()
    } else {
        modifier.fillMaxWidth().padding(horizontal = OcDimens.screenPadding)
    }
    val row = if (target == null) {
        base
    } else {
        base
            .ocClickable(
                label = listOfNotNull(track.title, track.artist).joinToString(SEP),
                role = Role.Button,
            ) {
                actions.openScreen(target)
            }
            .ocTestId("now.track")
    }
    Row(
        modifier = row,
        horizontalArrangement = Arrangement.spacedBy(OcDimens.gap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        OcArtworkTile(
            track.artwork,
            track.title,
            size = OcDimens.chartArtwork,
            corner = OcDimens.stationTrackCorner,
        )
        // The weight makes the text column take the remaining width, which keeps the video action
        // at the end and lets long titles ellipsize.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Center) {
            // The red dot and on-air badge appear only in the card form used by StationOnAir.
            if (inCard) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(OcDimens.smallGap),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(Modifier.size(OcDimens.nowLiveDot).clip(CircleShape).background(colors.error))
                    // Uppercasing with Locale.ROOT keeps the result the same whatever the device
                    // locale, and the badge is marked as a heading for screen readers.
                    Text(
                        ocString(OcStr.np_on_air).uppercase(Locale.ROOT),
                        modifier = Modifier.semantics { heading() },
                        color = colors.error,
                        maxLines = 1,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
            Text(
                track.title,
                color = colors.onBackground,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.titleSmall,
            )
            // When there is no artist the second line is left out, so the title sits alone next to
            // the artwork.
            if (track.artist != null) {
                Text(
                    track.artist.orEmpty(),
                    color = colors.onSurfaceVariant,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        // The video action always appears, with test id "station.video", whether or not the row is
        // clickable.
        TrackVideoAction(track, "station.video")
    }
}

// A station's now-playing strip (the current on-air song).
@Composable
fun StationOnAir(track: TrackRow, actions: StationActions) {
    val colors = MaterialTheme.colorScheme
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = OcDimens.screenPadding)
            .clip(RoundedCornerShape(OcDimens.cardCorner))
            .background(colors.surfaceContainer),
    ) {
        // The gap padding becomes the inner spacing of the card, since inCard skips the row's own
        // screen padding.
        TrackLine(track, actions, modifier = Modifier.padding(OcDimens.gap), inCard = true)
    }
}

// "Just played" — the station's recent history. Tapping a song opens its song page.
@Composable
fun StationJustPlayed(recent: List<TrackRow>, actions: StationActions) {
    Column(verticalArrangement = Arrangement.spacedBy(OcDimens.gap)) {
        SectionHeading(ocString(OcStr.station_just_played))
        // One row per history entry; an empty list still shows the heading.
        for (track in recent) TrackLine(track = track, actions = actions)
    }
}

// About — description + facts (language, stream, website).
@Composable
fun StationAbout(
    record: StationRecord,
    profile: StationProfileView?,
    actions: StationActions,
) {
    // The profile's about text wins over the record description; when both are null no text block
    // is drawn.
    val about = profile?.about ?: record.description
    // Codec and bitrate are joined, e.g. codec "MP3" and bitrate 128 give "MP3 · 128 kbps". With
    // both null the join is empty and takeIf turns it into null, so the stream fact is dropped.
    val stream = listOfNotNull(record.station.codec, record.bitrate?.let { "$it kbps" })
        .joinToString(" · ").takeIf { it.isNotEmpty() }
    Column(verticalArrangement = Arrangement.spacedBy(OcDimens.gap)) {
        SectionHeading(ocString(OcStr.station_about))
        if (about != null) {
            ExpandableText(
                text = about,
                lines = ABOUT_LINES,
                more = ocString(OcStr.show_read_more),
                less = ocString(OcStr.show_show_less),
            )
        }
        StationFacts(record.language, stream, record.website, actions)
    }
}

@Composable
private fun StationFacts(language: String?, stream: String?, website: String?, actions: StationActions) {
    val colors = MaterialTheme.colorScheme
    // listOfNotNull keeps only the facts that are present, so the divider indices below count real
    // rows.
    val rows: List<@Composable () -> Unit> = listOfNotNull(
        language?.let { @Composable { FactRow(ocString(OcStr.station_language), it) } },
        stream?.let { @Composable { FactRow(ocString(OcStr.station_stream), it) } },
        website?.let { @Composable { WebsiteRow(it, actions) } },
    )
    // With no facts at all, no empty card is drawn.
    if (rows.isEmpty()) return
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = OcDimens.screenPadding)
            .clip(RoundedCornerShape(OcDimens.cardCorner))
            .background(colors.surfaceContainer),
    ) {
        // A hairline goes before every row except the first, so three facts give two dividers.
        rows.forEachIndexed { index, row ->
            if (index > 0) {
                Box(Modifier.fillMaxWidth().height(OcDimens.stationHairline).background(colors.outlineVariant))
            }
            row()
        }
    }
}

@Composable
private fun FactRow(label: String, value: String) {
    val colors = MaterialTheme.colorScheme
    // Label on the left; the value takes the remaining width via weight and is right-aligned.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = OcDimens.stationFactRow)
            .padding(horizontal = OcDimens.screenPadding, vertical = OcDimens.smallGap),
        horizontalArrangement = Arrangement.spacedBy(OcDimens.gap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, style = MaterialTheme.typography.bodyMedium, color = colors.onSurfaceVariant)
        Text(
            value, style = MaterialTheme.typography.titleSmall, color = colors.onBackground,
            textAlign = TextAlign.End, modifier = Modifier.weight(1f),
        )
    }
}

@Composable
private fun WebsiteRow(url: String, actions: StationActions, label: String = ocString(OcStr.station_website)) {
    val colors = MaterialTheme.colorScheme
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .ocClickable(label = "$label. ${ocString(OcStr.common_opens_browser)}", role = Role.Button) {
                actions.openWeb(url)
            }
            .heightIn(min = OcDimens.stationFactRow)
            .padding(horizontal = OcDimens.screenPadding, vertical = OcDimens.smallGap),
        horizontalArrangement = Arrangement.spacedBy(OcDimens.gap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, style = MaterialTheme.typography.titleSmall, color = colors.onBackground, modifier = Modifier.weight(1f))
        Icon(
            painter = ocIcon(OcIcon.external),
            contentDescription = null,
            modifier = Modifier.size(OcDimens.icon),
            tint = colors.onSurfaceVariant,
        )
    }
}

// Wide-layout About: description, genre chips and a details card with facts and links.
@Composable
fun StationAboutWide(
    record: StationRecord,
    profile: StationProfileView?,
    actions: StationActions,
) {
    val about = profile?.about ?: record.description
    // Genres, detail rows and links come from helpers, and each may be empty, which hides its part
    // of the layout.
    val genres = stationGenreNames(profile, record)
    val rows = stationDetailRows(record, profile)
    val links = stationLinks(record)
    Column(verticalArrangement = Arrangement.spacedBy(OcDimens.gap)) {
        SectionHeading(ocString(OcStr.station_about))
        if (about != null) {
            ExpandableText(
                text = about,
                lines = WIDE_ABOUT_LINES,
                more = ocString(OcStr.show_read_more),
                less = ocString(OcStr.show_show_less),
            )
        }
        if (genres.isNotEmpty()) {
            FlowRow(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = OcDimens.screenPadding),
                horizontalArrangement = Arrangement.spacedBy(OcDimens.smallGap),
                verticalArrangement = Arrangement.spacedBy(OcDimens.smallGap),
            ) {
                // When genreChipSlug returns null, the chip gets a null click handler instead of a
                // navigation to Screen.Genre.
                genres.forEach { name ->
                    GenreChip(name, genreChipSlug(name)?.let { slug -> { actions.openScreen(Screen.Genre(slug)) } })
                }
            }
        }
        // The details heading and card appear only if there is at least one row or link. Detail
        // rows come first, followed by the links.
        if (rows.isNotEmpty() || links.isNotEmpty()) {
            SectionHeading(ocString(OcStr.station_details))
            FactsCard(
                rows.map { row -> @Composable { FactRow(detailLabel(row.kind), row.value) } } +
                    links.map { link -> @Composable { WebsiteRow(link.url, actions, linkLabel(link)) } },
            )
        }
    }
}

@Composable
private fun detailLabel(kind: DetailKind): String = ocString(
    when (kind) {
        DetailKind.LANGUAGE -> OcStr.station_language
        DetailKind.LOCATION -> OcStr.station_location
        DetailKind.FREQUENCY -> OcStr.station_frequency
        DetailKind.STREAM -> OcStr.station_stream
    },
)

// Website links get the localized label; others use their own label or the capitalized platform name.
@Composable
private fun linkLabel(link: StationSocial): String =
    if (link.platform == "website") {
        ocString(OcStr.station_website)
    } else {
        // A blank or null label falls back to the platform with its first letter capitalized, e.g.
        // "instagram" becomes "Instagram".
        link.label?.takeIf { it.isNotBlank() }
            ?: link.platform.replaceFirstChar { it.uppercase(Locale.ROOT) }
    }

@Composable
private fun FactsCard(rows: List<@Composable () -> Unit>) {
    val colors = MaterialTheme.colorScheme
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = OcDimens.screenPadding)
            .clip(RoundedCornerShape(OcDimens.cardCorner))
            .background(colors.surfaceContainer),
    ) {
        // Uses the same divider rule as StationFacts but has no early return, so StationAboutWide
        // checks for emptiness before calling it.
        rows.forEachIndexed { index, row ->
            if (index > 0) {
                Box(Modifier.fillMaxWidth().height(OcDimens.stationHairline).background(colors.outlineVariant))
            }
            row()
        }
    }
}

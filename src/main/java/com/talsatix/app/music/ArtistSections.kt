/*
 * Builds the Compose sections of an artist page: a hero with portrait, name and genres, a row of
 * three statistics, song cards that expand into per-station lines, and a live "playing now"
 * station list. Each composable reads only the records passed in and keeps no state of its own. A
 * song card's expanded state is held by the caller and flipped through onToggle. Station rows
 * leave through onScreen with a Screen.PlayStation built from the slug plus a hint made of name
 * and logo. Rows whose slug fails isCatalogSlug get no tap action and a null menu item.
 */
package com.talsatix.app.music

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.talsatix.app.home.SectionHeading
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocClickable
import com.talsatix.app.ui.Artwork
import com.talsatix.app.ui.ItemMenuButton
import com.talsatix.app.ui.itemMenu
import com.talsatix.app.ui.stationMenuLite
import com.talsatix.app.ui.OcArtworkTile
import com.talsatix.shared.catalog.isCatalogSlug
import com.talsatix.shared.music.ArtistRecord
import com.talsatix.shared.music.ArtistSong
import com.talsatix.shared.music.LiveStation
import com.talsatix.shared.music.TopStation
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.station.stationHint
import com.talsatix.ui.locale.LocalOcLocale
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/** Hero circular portrait edge. */
private val ArtistImage = 120.dp

/**
 * Formats a count with the current locale's grouping through LocalOcLocale. It must be called
 * during composition because it reads a CompositionLocal. A fractional Number is truncated by
 * toLong, so 12.9 becomes 12.
 */
@Composable
private fun grouped(n: Number) = LocalOcLocale.current.formatLong(n.toLong())
/**
 * Separator placed between genre names in the hero's genre line.
 */
private const val SEP = " · "
/**
 * Caps the genre line; with five genres only the first three are shown, as "a · b · c".
 */
private const val MAX_GENRES = 3

const val ABOUT_LINES = 6

/**
 * Artist hero — circular portrait + name +
 * compact genre line.
 */
@Composable
fun ArtistHero(artist: ArtistRecord) {
    val colors = MaterialTheme.colorScheme
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = OcDimens.screenPadding),
        horizontalArrangement = Arrangement.spacedBy(OcDimens.gap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Artwork(artist.image, null, Modifier.size(ArtistImage).clip(CircleShape))
        // Weight 1f gives the name and genre column all the width left after the 120 dp portrait
        // and the gap.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(OcDimens.smallGap),
        ) {
            Text(
                artist.name,
                style = MaterialTheme.typography.titleLarge,
                color = colors.onBackground,
            )
            // The genre Text is skipped entirely when the list is empty, so no blank line or
            // spacedBy gap is left under the name.
            if (artist.genres.isNotEmpty()) {
                Text(
                    artist.genres.take(MAX_GENRES).joinToString(SEP),
                    style = MaterialTheme.typography.bodyMedium,
                    color = colors.onSurfaceVariant,
                )
            }
        }
    }
}

/**
 * Facts row: total airplays, stations and countries, as even-weight cells.
 */
@Composable
fun ArtistFacts(artist: ArtistRecord) {
    // IntrinsicSize.Min, together with fillMaxHeight in StatCell, makes all three cells as tall as
    // the tallest one. That keeps the backgrounds level when one label wraps to two lines.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(IntrinsicSize.Min)
            .padding(horizontal = OcDimens.screenPadding),
        horizontalArrangement = Arrangement.spacedBy(OcDimens.smallGap),
        verticalAlignment = Alignment.Top,
    ) {
        // Each of the three cells has weight 1f, so they split the width evenly after the two
        // smallGap spacings.
        StatCell(
            label = ocString(OcStr.artist_stat_airplays),
            value = grouped(artist.totalAirplays),
            modifier = Modifier.weight(1f),
        )
        StatCell(
            label = ocString(OcStr.artist_stat_stations),
            value = grouped(artist.stationCount),
            modifier = Modifier.weight(1f),
        )
        StatCell(
            label = ocString(OcStr.artist_stat_countries),
            value = grouped(artist.countryCount),
            modifier = Modifier.weight(1f),
        )
    }
}

/**
 * One rounded statistic tile with the value over its label. The caller's modifier carries the
 * weight, and this function adds fill, shape, background, semantics and padding in that order.
 */
@Composable
private fun StatCell(label: String, value: String, modifier: Modifier) {
    val colors = MaterialTheme.colorScheme
    // Clip comes before background so the fill follows the rounded corners. Padding comes last so
    // it sits inside the coloured area.
    Column(
        modifier = modifier
            .fillMaxHeight()
            .clip(RoundedCornerShape(OcDimens.cardCorner))
            .background(colors.surface)
            .semantics(mergeDescendants = true) {
                // mergeDescendants turns the two Texts into one accessibility node. That node
                // announces the label before the value, even though the value is drawn on top.
                contentDescription = "$label $value"
            }
            .padding(horizontal = OcDimens.smallGap, vertical = OcDimens.gap),
        verticalArrangement = Arrangement.spacedBy(OcDimens.smallGap / 2),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The value is limited to one line and ellipsized, so a very large grouped number cannot
        // push the cell taller.
        Text(
            text = value,
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.SemiBold,
            color = colors.onBackground,
            textAlign = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Text(
            text = label,
            style = MaterialTheme.typography.labelMedium,
            color = colors.onSurfaceVariant,
            textAlign = TextAlign.Center,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Song row showing artwork, title, total airplays and station count. The card is stateless: the
 * caller passes expanded and must flip it in onToggle. onScreen is only forwarded to the station
 * lines shown when the card is expanded.
 */
@Composable
fun SongCard(
    song: ArtistSong,
    expanded: Boolean,
    onToggle: () -> Unit,
    onScreen: (Screen) -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    // A song with no top stations has nothing to reveal, so it gets neither a click action nor an
    // expanded section.
    val canExpand = song.topStations.isNotEmpty()
    val base = Modifier.fillMaxWidth()
    // The accessibility label switches between the show and hide strings with the current expanded
    // value, and both are formatted with the song title.
    val tap = if (canExpand) {
        val toggleLabel = if (expanded) OcStr.artist_hide_stations else OcStr.artist_show_stations
        base.ocClickable(
            label = ocString(toggleLabel, song.title),
            role = Role.Button,
            onClick = onToggle,
        )
    } else base
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = tap
                .heightIn(min = OcDimens.rowMinHeight)
                .padding(horizontal = OcDimens.screenPadding, vertical = OcDimens.rowPadding),
            horizontalArrangement = Arrangement.spacedBy(OcDimens.gap),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            OcArtworkTile(
                url = song.artwork,
                title = song.title,
            )
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    song.title,
                    style = MaterialTheme.typography.titleSmall,
                    color = colors.onBackground,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    ocString(OcStr.artist_stat_plays, grouped(song.totalAirplays)),
                    style = MaterialTheme.typography.bodySmall,
                    color = colors.onSurfaceVariant,
                )
                // Number of stations the song was played on.
                Text(
                    ocString(OcStr.charts_on_stations, grouped(song.stationCount)),
                    style = MaterialTheme.typography.bodySmall,
                    color = colors.onSurfaceVariant,
                )
            }
        }
        // Both flags are checked, so a caller passing expanded = true for a song with no stations
        // still renders nothing below the row.
        if (expanded && canExpand) {
            Column(
                modifier = Modifier.padding(top = OcDimens.smallGap),
                verticalArrangement = Arrangement.spacedBy(OcDimens.smallGap / 2),
            ) {
                Text(
                    ocString(OcStr.artist_top_stations),
                    style = MaterialTheme.typography.labelMedium,
                    color = colors.onSurfaceVariant,
                    modifier = Modifier.padding(horizontal = OcDimens.screenPadding),
                )
                // Lines are drawn in list order, one StationLine per TopStation.
                song.topStations.forEach { station -> StationLine(station, onScreen) }
            }
        }
    }
}

/**
 * One per-station line under an expanded song; opens the station's Now
 * Playing.
 */
@Composable
private fun StationLine(station: TopStation, onScreen: (Screen) -> Unit) {
    val colors = MaterialTheme.colorScheme
    val base = Modifier.fillMaxWidth()
    // The slug check decides two things at once: whether a menu item is built and whether the row
    // is tappable.
    val slugOk = isCatalogSlug(station.slug)
    val menuItem = if (slugOk) {
        stationMenuLite(
            id = station.id,
            slug = station.slug,
            name = station.name,
            logo = station.logo,
        )
    } else null
    val tap = if (slugOk) {
        // The tap builds Screen.PlayStation from the slug, with a hint made of the station name
        // and logo. The label passed is just the station name.
        base.itemMenu(menuItem, station.name, Role.Button) {
            onScreen(
                Screen.PlayStation(
                    slug = station.slug,
                    hint = stationHint(station.name, station.logo),
                )
            )
        }
    } else base
    Row(
        modifier = tap
            .heightIn(min = OcDimens.rowMinHeight)
            .padding(horizontal = OcDimens.screenPadding, vertical = OcDimens.rowPadding),
        horizontalArrangement = Arrangement.spacedBy(OcDimens.gap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // markSlug is passed the raw slug even when it failed the catalog check.
        OcArtworkTile(
            url = station.logo,
            title = station.name,
            markSlug = station.slug,
        )
        Column(modifier = Modifier.weight(1f)) {
            Text(
                station.name,
                style = MaterialTheme.typography.titleSmall,
                color = colors.onBackground,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The country line appears only when a country is present; otherwise the name sits
            // alone in the column.
            station.country?.let {
                Text(
                    it,
                    style = MaterialTheme.typography.bodySmall,
                    color = colors.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // The per-station play count sits at the row's end and is grouped the same way as the song
        // totals.
        Text(
            ocString(OcStr.artist_stat_plays, grouped(station.plays)),
            style = MaterialTheme.typography.bodySmall,
            color = colors.onSurfaceVariant,
        )
        // Button for the station's item menu.
        ItemMenuButton(menuItem)
    }
}

/** "Playing now" — a heading with a live dot, then one row per station,
 * each opening its Now Playing directly. */
@Composable
fun PlayingNowSection(
    stations: List<LiveStation>,
    onTap: (LiveStation) -> Unit,
    onScreen: (Screen) -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    // The heading text is read once and reused. Each row's accessibility label appends it after
    // the station name, as "<name>, <playing now text>".
    val playingNow = ocString(OcStr.artist_playing_now)
    Column(
        verticalArrangement = Arrangement.spacedBy(OcDimens.smallGap / 2),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // An 8 dp circle in the theme's error colour acts as the live marker. It carries the
            // screen padding itself because the Row around the heading has none.
            Box(
                modifier = Modifier
                    .padding(start = OcDimens.screenPadding)
                    .size(8.dp)
                    .clip(CircleShape)
                    .background(colors.error),
            )
            // With weight 1f, the heading takes the rest of the row after the dot.
            SectionHeading(title = playingNow, modifier = Modifier.weight(1f))
        }
        // With an empty list only the heading and dot are shown.
        stations.forEach { station ->
            val base = Modifier.fillMaxWidth()
            val slugOk = isCatalogSlug(station.slug)
            val menuItem = if (slugOk) {
                stationMenuLite(
                    id = station.id,
                    slug = station.slug,
                    name = station.name,
                    logo = station.logoUrl,
                )
            } else null
            val tap = if (slugOk) {
                base.itemMenu(
                    menuItem,
                    "${station.name}, $playingNow",
                    Role.Button,
                ) {
                    // onTap runs before the navigation callback, so the caller sees the chosen
                    // LiveStation before onScreen opens its Now Playing.
                    onTap(station)
                    onScreen(
                        Screen.PlayStation(
                            slug = station.slug,
                            hint = stationHint(
                                station.name,
                                station.logoUrl
                            ),
                        )
                    )
                }
            } else base
            Row(
                modifier = tap
                    .heightIn(min = OcDimens.rowMinHeight)
                    .padding(horizontal = OcDimens.screenPadding, vertical = OcDimens.rowPadding),
                horizontalArrangement = Arrangement.spacedBy(OcDimens.gap),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                OcArtworkTile(
                    url = station.logoUrl,
                    title = station.name,
                    markSlug = station.slug,
                )
                // Unlike StationLine, the name has no maxLines, so a long name wraps instead of
                // being ellipsized.
                Text(
                    station.name,
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleSmall,
                    color = colors.onBackground,
                )
                // Button for the station's item menu.
                ItemMenuButton(menuItem)
            }
        }
    }
}

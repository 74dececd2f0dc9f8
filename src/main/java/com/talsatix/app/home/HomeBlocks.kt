package com.talsatix.app.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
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
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocClickable
import com.talsatix.app.ui.Artwork
import com.talsatix.shared.catalog.HomeBlock
import com.talsatix.shared.catalog.stationLogoFallback
import com.talsatix.ui.icons.OcIcon
import com.talsatix.ui.icons.ocIcon
import com.talsatix.ui.strings.OcPlural
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocPlural
import com.talsatix.ui.strings.ocString

// Home screen blocks: the hero banner that shows the live song or station with its
// artwork, text and play control, and the catalog rows.

/**
 * How many entries the catalog-row block shows before "see all" opens the full list.
 */
const val HOME_CHART_ROWS = 5

/**
 * The hero banner block: a full-width card with the live song or station, its artwork
 * and caption. The header opens the hero's target screen when the app can open it, and
 * the play button plays the hero.
 */
@Composable
fun HeroBlock(hero: HomeBlock.Hero, actions: HomeActions, modifier: Modifier = Modifier) {
    val colors = MaterialTheme.colorScheme
    val live = hero.hero
    val song = live.song
    val station = live.station
    // The title comes from the song, or from the station when there is no song. If both are null
    // the block returns early and draws nothing at all.
    val title = song?.title ?: station?.name ?: return
    // The caption depends on the hero rule. "song" gives the on-air caption and "promotion" gives
    // the featured one. Any other rule, including an unrecognised one, gives the hottest caption.
    val eyebrow = ocString(
        when (live.rule) {
            "song" -> OcStr.live_hero_onair
            "promotion" -> OcStr.live_hero_featured
            else -> OcStr.live_hero_hottest
        },
    )
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = OcDimens.screenPadding)
            .clip(RoundedCornerShape(OcDimens.cardCorner))
            .background(colors.surface)
            .padding(OcDimens.gap),
        verticalArrangement = Arrangement.spacedBy(OcDimens.gap),
    ) {
        // The header opens the hero's target screen when the app can open it.
        val openTarget = hero.target?.takeIf { actions.canOpen(it) }
        // The header is clickable only when a target exists and canOpen accepts it, and the title
        // is its accessibility label. Otherwise it is plain full width with no click handling.
        val headerClick = if (openTarget != null) {
            Modifier.fillMaxWidth().ocClickable(
                title,
                Role.Button,
            ) { actions.openScreen(openTarget) }
        } else Modifier.fillMaxWidth()
        val play = hero.play
        Row(
            horizontalArrangement = Arrangement.spacedBy(OcDimens.smallGap),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The header takes the remaining width, so the play button keeps its fixed touch size.
            Row(
                modifier = headerClick.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(OcDimens.gap),
            ) {
                // Song artwork wins over the station logo. The boolean argument and the
                // station-logo fallback are passed only when there is no song artwork.
                Artwork(
                    song?.artwork ?: station?.logo,
                    null,
                    Modifier
                        .size(OcDimens.heroArtwork)
                        .clip(RoundedCornerShape(OcDimens.cardCorner)),
                    song?.artwork == null,
                    fallback = if (song?.artwork == null) stationLogoFallback(station?.logo) else null,
                )
                // Weighting the text column keeps long titles from pushing the artwork aside.
                Column(
                    modifier = Modifier.weight(1f),
                ) {
                    Text(
                        eyebrow,
                        style = MaterialTheme.typography.labelMedium,
                        color = colors.primary,
                    )
                    Text(
                        title,
                        style = MaterialTheme.typography.titleMedium,
                        color = colors.onBackground,
                    )
                    if (song != null) {
                        Text(
                            ocString(OcStr.live_hero_byartist, song.artist),
                            style = MaterialTheme.typography.bodyMedium,
                            color = colors.onSurfaceVariant,
                        )
                        // The station-count line is hidden when the count is zero. The count is
                        // passed twice: once to pick the plural form and once as the format
                        // argument, so 3 becomes "3 stations" in the plural form.
                        if (song.stationCount > 0) {
                            Text(
                                ocPlural(OcPlural.live_hero_onstations, song.stationCount, song.stationCount),
                                style = MaterialTheme.typography.bodySmall,
                                color = colors.onSurfaceVariant,
                            )
                        }
                    } else if (station != null) {
                        Text(
                            ocString(OcStr.live_hero_playingon, station.name),
                            style = MaterialTheme.typography.bodyMedium,
                            color = colors.onSurfaceVariant,
                        )
                    }
                }
            }
            if (play != null) {
                // Without a station, the label names the song title instead.
                val tuneInLabel = ocString(OcStr.live_hero_tuneinnamed, station?.name ?: title)
                Box(
                    modifier = Modifier
                        .size(OcDimens.minTouch)
                        .clip(CircleShape)
                        .background(colors.primary)
                        .ocClickable(
                            tuneInLabel,
                            Role.Button,
                            onClick = { actions.play(play, "HERO") },
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    // The icon has no description because the enclosing Box already carries the
                    // tune-in label.
                    Icon(ocIcon(OcIcon.play), null, Modifier.size(OcDimens.icon), tint = colors.onPrimary)
                }
            }
        }
    }
}

/**
 * An editorial catalog row (genre grid, chart list, artist list).
 *
 * The caller picks the shelf [style] from the catalog-home block settings, and [rows]
 * carries whichever list shape fits it:
 *
 *  - `grid` — the full-width square chips, [genreRows] in a single scrollable line.
 *  - `cards` — the full-width square cards, [genreRows] in a single scrollable line.
 *  - `albums` — track cards, [albumRows].
 *  - `list` — a ranked column of [nameRows] entities.
 *  - anything else — the basic shelf, [nameRows].
 *
 * [kicker], when given, overrides the localized group caption the row renders above its
 * title.
 */
@Composable
internal fun CatalogRowBlock(
    row: HomeBlock.CatalogRow,
    style: String?,
    kicker: String?,
    actions: HomeActions,
    genreRows: List<ShelfGenreRow>,
    albumRows: List<ShelfAlbumRow>,
    nameRows: List<ShelfNameRow>,
    modifier: Modifier = Modifier,
) {
    // When the localized name is blank, the English name is localized instead.
    val title = row.shelf.localizedName.ifBlank {
        localizeCatalogText("", row.shelf.englishName)
    }
    // A row with no title or no entries for its style is not drawn.
    val shelfStyle = style ?: "basic"
    // A null style is treated as "basic". Emptiness is checked on the list that style renders:
    // nameRows for "list" and "basic", albumRows for "albums", and genreRows for "grid" and
    // "cards".
    val listIsEmpty = when (shelfStyle) {
        "list", "basic" -> nameRows.isEmpty()
        "albums" -> albumRows.isEmpty()
        else -> genreRows.isEmpty()
    }
    if (title.isBlank() || listIsEmpty) return
    // Every shelf shows at most HOME_CHART_ROWS entries, so 12 name rows show 5, and "see all"
    // opens the row's call-to-action URL for the rest.
    Column(modifier) {
        OcSectionHeader(
            title = title,
            kicker = kicker,
            actionLabel = ocString(OcStr.home_see_all),
            onAction = { actions.openUrl(row.cta.openUrl()) },
        )
        // Unknown styles fall back to the basic shelf so the row's entries stay reachable.
        when (shelfStyle) {
            // The full-width square chips; the `cards` style adds covers.
            "grid", "cards" ->
                GenreGridShelf(genreRows.take(HOME_CHART_ROWS), showCovers = shelfStyle == "cards", actions = actions)
            "albums" -> AlbumShelf(albumRows = albumRows.take(HOME_CHART_ROWS), actions = actions)
            "list" -> ShelfList(nameRows.take(HOME_CHART_ROWS), actions)
            else -> ShelfNameList(nameRows = nameRows.take(HOME_CHART_ROWS), actions = actions)
        }
    }
}

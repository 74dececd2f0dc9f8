package com.talsatix.app.home

import androidx.compose.foundation.gestures.snapping.SnapLayoutInfoProvider
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalDensity
import com.talsatix.app.ui.LocalShelfStyle
import com.talsatix.app.ui.LocalWideGrid
import kotlin.math.floor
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
import androidx.compose.foundation.layout.width
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import com.talsatix.app.ui.ShelfRow
import com.talsatix.shared.catalog.OnAirBubble
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.talsatix.app.theme.ocTestId
import com.talsatix.app.ui.OcArtworkTile
import com.talsatix.shared.catalog.ChartEntry
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.State
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.unit.Density
import com.talsatix.shared.catalog.WorldTile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.roundToInt
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.key
import com.talsatix.app.ui.ScrollArrow
import com.talsatix.app.ui.ShelfStyle
import com.talsatix.shared.nav.Screen

// Home screen blocks: the hero banner that shows the live song or station with its
// artwork, text and play control, the catalog rows and their shelves, the songs on air,
// the chart strip, the world tiles, and HomeBlockItem, which draws each block.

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
                    fallbackUrl = if (song?.artwork == null) stationLogoFallback(station?.logo) else null,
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
    val title = row.shelf.localizedName.ifBlank { row.shelf.englishName }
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
            onAction = { actions.openUrl(row.cta) },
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

@Composable
fun OnAirBlock(
    block: HomeBlock.OnAir,
    actions: HomeActions,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(OcDimens.gap),
    ) {
        SectionHeading(
            ocString(OcStr.live_onair_title),
            ocString(OcStr.live_onair_subtitle),
        )
        // The width handed to ShelfRow is the same width each Bubble sets on itself, so the row's
        // item width and the drawn bubble stay in step.
        ShelfRow(OcDimens.bubbleWidth, Modifier, false) {
            onAirBlockRow(block, actions, it)
        }
    }
}

@Composable
private fun Bubble(
    bubble: OnAirBubble,
    actions: HomeActions,
) {
    val accessibility = ocString(OcStr.home_bubble_label, bubble.title, bubble.artist)
    // Only clickable when the target screen can actually be opened.
    val target = bubble.target?.takeIf { actions.canOpen(it) }
    // Without a target, no click handler or button role is attached, so the bubble is inert rather
    // than tappable to no effect.
    val tapModifier =
        if (target != null) {
            Modifier.ocClickable(onClick = { actions.openScreen(target) }, label = accessibility, role = Role.Button)
        } else {
            Modifier
        }
    // The click area covers the whole fixed-width column, including the artwork and both text
    // lines.
    Column(
        modifier = Modifier.width(OcDimens.bubbleWidth).then(tapModifier),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        Artwork(
            bubble.artwork,
            null,
            Modifier.size(OcDimens.bubbleArtwork).clip(CircleShape),
        )
        // The title may take two lines and the artist one, which bounds each bubble's height.
        Text(
            text = bubble.title,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onBackground,
            textAlign = TextAlign.Center,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        Text(
            text = bubble.artist,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

private fun LazyListScope.onAirBlockRow(
    block: HomeBlock.OnAir,
    actions: HomeActions,
    itemWidth: Dp,
) {
    // One item per bubble. An empty list still shows the heading above an empty row.
    items(block.bubbles) { bubble -> Bubble(bubble, actions) }
}

// One live chart entry: rank, artwork, title, artist, play count and popularity bar.
@Composable
private fun ChartCard(entry: ChartEntry, top: Int, actions: HomeActions, width: Dp) {
    val colors = MaterialTheme.colorScheme
    val row = entry.row
    // Rank 1 uses the tertiary color for both the rank number and the bar.
    val isFirst = row.rank == 1
    val playsLabel = ocPlural(OcPlural.live_chart_plays, row.plays, row.plays)
    // The same composed label goes to ocClickable or to the merged contentDescription, so both
    // branches announce rank, title, artist and plays.
    val cardLabel = ocString(
        OcStr.live_chart_card_label,
        row.rank.toString(),
        row.title,
        row.artist,
        playsLabel,
    )
    // One remembered source feeds both hoverable and ocClickable, so hover and press state share
    // it and survive recomposition.
    val source = remember { MutableInteractionSource() }
    val hovered by source.collectIsHoveredAsState()
    val pressed by source.collectIsPressedAsState()
    // The card is clickable only when the entry has a target and actions.canOpen accepts it.
    // Otherwise it falls back to the info-only branch below.
    val openTarget = entry.target?.takeIf { actions.canOpen(it) }
    val cardShape = RoundedCornerShape(OcDimens.cardCorner)
    // The clip comes before the background so the hover or press tint stays inside the rounded
    // corners.
    val surface = Modifier
        .width(width)
        .heightIn(min = OcDimens.chartCardHeight)
        .clip(cardShape)
        .background(if (hovered || pressed) colors.surfaceVariant else colors.surface)
    val cardTap = if (openTarget != null) {
        surface.hoverable(source).ocClickable(
            label = cardLabel,
            role = Role.Button,
            interaction = source,
            onClick = remember(actions, openTarget) { { actions.openScreen(openTarget) } },
        )
    } else {
        // Info-only fallback: still exposes the full composed label to assistive tech
        // even though nothing is clickable.
        surface.semantics(mergeDescendants = true) { contentDescription = cardLabel }
    }
    // The test tag is applied to the interactive or semantic modifier, so tests find the card in
    // either branch.
    Box(modifier = cardTap.ocTestId("home.chart.card"), contentAlignment = Alignment.TopStart) {
        Row(
            modifier = Modifier.padding(start = 10.dp, top = 10.dp, end = 12.dp, bottom = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A fixed rank width keeps the artwork and titles aligned across cards whatever the
            // rank's digit count.
            Text(
                text = row.rank.toString(),
                style = MaterialTheme.typography.titleMedium,
                color = if (isFirst) colors.tertiary else colors.onSurfaceVariant,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                modifier = Modifier.width(20.dp),
            )
            OcArtworkTile(
                url = row.artwork,
                title = row.title,
                size = OcDimens.chartCardArt,
            )
            // The weight gives the text column the width left after rank and artwork, so title and
            // artist ellipsize instead of widening the card.
            Column(
                modifier = Modifier.weight(1f),
            ) {
                Text(
                    text = row.title,
                    style = MaterialTheme.typography.titleSmall,
                    color = colors.onBackground,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = row.artist,
                    style = MaterialTheme.typography.bodySmall,
                    color = colors.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // This icon is decorative; the plays label beside it carries the meaning.
                    Icon(
                        painter = ocIcon(OcIcon.play),
                        contentDescription = null,
                        modifier = Modifier.size(12.dp),
                        tint = colors.primary,
                    )
                    Text(
                        text = playsLabel,
                        style = MaterialTheme.typography.bodySmall,
                        color = colors.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        // The plays label truncates in place but the sibling NEW badge
                        // keeps its natural width so it never gets pushed.
                        modifier = Modifier.weight(1f, fill = false),
                    )
                    if (row.isNew) {
                        Text(
                            text = ocString(OcStr.live_chart_new),
                            style = MaterialTheme.typography.bodySmall,
                            color = colors.primary,
                            maxLines = 1,
                        )
                    }
                }
            }
        }
        // Relative popularity bar, anchored to the card's bottom edge; its width is the
        // entry's share of the top play count.
        val fraction = if (top > 0) {
            (row.plays.toFloat() / top.toFloat()).coerceIn(0f, 1f)
        } else {
            // A top of zero or less leaves the bar empty rather than dividing by zero.
            0f
        }
        // This is drawn after the Row, so it overlays the bottom padding. For example, plays 450
        // with top 900 gives 0.5, a half-width bar. Plays above top clamp to full width.
        Box(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth(fraction)
                .height(OcDimens.chartCardBar)
                .background(if (isFirst) colors.tertiary else colors.primary)
                .ocTestId("home.chart.bar"),
        )
    }
}

/**
 * A world tile: the label, the number of stations, and the tile's top track
 * (title + artist). Tapping opens the tile's target screen when [actions]
 * allows it. [width] defaults to [OcDimens.worldTileWidth].
 */
@Composable
private fun Tile(tile: WorldTile, actions: HomeActions, width: Dp = OcDimens.worldTileWidth) {
    val c = MaterialTheme.colorScheme
    // Null when the tile has no target or actions refuses it; the tile is then not clickable.
    val open = tile.target?.takeIf { actions.canOpen(it) }
    Column(
        modifier = Modifier
            .width(width)
            .clip(RoundedCornerShape(OcDimens.cardCorner))
            .background(c.surface)
            .then(
                if (open != null) {
                    // The click sits after clip and before padding, so the whole rounded card,
                    // padding included, is the touch area and the ripple keeps the corners.
                    Modifier.ocClickable(
                        tile.label,
                        Role.Button,
                    ) { actions.openScreen(open) }
                } else {
                    Modifier
                },
            )
            .padding(OcDimens.gap),
        verticalArrangement = Arrangement.spacedBy(OcDimens.smallGap / 2),
    ) {
        Text(
            text = tile.label,
            style = MaterialTheme.typography.titleMedium,
            color = c.onBackground,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        // The count is passed twice: once to pick the plural form, once as the number shown in the
        // text.
        Text(
            text = ocPlural(
                OcPlural.live_world_stations,
                tile.stationCount,
                tile.stationCount,
            ),
            style = MaterialTheme.typography.bodySmall,
            color = c.onSurfaceVariant,
        )
        // The tile's top track: title, then artist.
        Text(
            text = ocString(OcStr.live_world_top_song, tile.top.title),
            style = MaterialTheme.typography.bodyMedium,
            color = c.onBackground,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        Text(
            text = tile.top.artist,
            style = MaterialTheme.typography.bodySmall,
            color = c.onSurfaceVariant,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

private val chartCardHovered: (State<Boolean>) -> Boolean = { it.value }

private val chartCardPressed: (State<Boolean>) -> Boolean = { it.value }

private fun LazyListScope.onAirShelf(block: HomeBlock.OnAir, actions: HomeActions, pillSpacing: Dp) {
    items(
        items = block.bubbles,
        key = { it.key },
        contentType = { "bubble" },
    ) { bubble ->
        Bubble(bubble = bubble, actions = actions)
    }
}

private val chartHeading: SemanticsPropertyReceiver.() -> Unit = { heading() }

/**
 * Rounds the current position to the nearest multiple of [step], moves it by
 * [cards] steps and animates there, clamped to the scroll range.
 */
private fun chartPage(scope: CoroutineScope, scroll: ScrollState, step: Float, cards: Int) {
    // animateScrollTo suspends, so it needs a coroutine.
    scope.launch {
        // Snaps to the nearest card first, so a strip left between cards pages from a whole card.
        // With value 530 and step 200, 2.65 rounds to 3; one card forward targets 800, clamped to
        // maxValue.
        val base = (scroll.value / step).roundToInt()
        val target = ((base + cards) * step).roundToInt().coerceIn(0, scroll.maxValue)
        scroll.animateScrollTo(target)
    }
}

/**
 * Pages the strip by [dir] cards, unless a scroll is already in progress.
 */
private fun chartScroll(scroll: ScrollState, scope: CoroutineScope, step: Float, dir: Int) {
    // While a fling or earlier page animation runs, value is mid-motion, so a second page would
    // start from a moving position; such calls are dropped.
    if (!scroll.isScrollInProgress) {
        chartPage(scope, scroll, step, dir)
    }
}

/**
 * Scrolls the strip directly by 48dp per notch.
 */
private fun chartNotchScroll(scroll: ScrollState, density: Density, notches: Float) {
    with(density) {
        // Applies the offset at once, without animation; negative notches scroll back. At density
        // 2, 1.5 notches move 144px.
        scroll.dispatchRawDelta(notches * 48.dp.toPx())
    }
}

/**
 * Draws the chart header and a horizontally scrolling card strip. The BoxWithConstraints receiver
 * supplies the maxWidth the card width is derived from.
 */
@Composable
private fun BoxWithConstraintsScope.ChartBlock(
    gutter: Dp,
    rows: List<ChartEntry>,
    wide: Boolean,
    density: Density,
    scroll: ScrollState,
    shelf: ShelfStyle,
    scope: CoroutineScope,
    actions: HomeActions,
    arrows: Boolean,
    top: Int,
) {
    // In the wide layout every card gets one equal width that fills the block,
    // unless that width would fall below the minimum card width.
    val available = maxWidth - gutter * 2 - OcDimens.chartCardGap * (rows.size - 1)
    // Truncating to whole dp keeps the cards and gaps within the available width. For example,
    // 1000dp wide, 16dp gutters, 12dp gap and 3 rows give 944dp, so 314.67dp becomes 314dp. The
    // coercion avoids dividing by zero when there are no rows.
    val equal = (available / rows.size.coerceAtLeast(1)).value.toInt().dp
    // In the narrow layout, or when the equal share is too small, cards use the fixed width and
    // the strip scrolls.
    val cardWidth = if (wide && equal >= OcDimens.chartCardMinWidth) equal else OcDimens.chartCardWidth
    // This must match the Row's spacedBy gap so snapping and paging land on card edges.
    val step = with(density) { (cardWidth + OcDimens.chartCardGap).toPx() }
    // Snapping for the card strip, one card plus gap per step.
    val snap = remember(scroll, step) { chartSnap(scroll, step) }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = OcDimens.screenPadding, vertical = 0.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The dot is purely visual and has no semantics.
            Box(
                modifier = Modifier
                    .size(8.dp)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.tertiary),
            )
            Text(
                text = ocString(OcStr.live_chart_title),
                style = MaterialTheme.typography.titleLarge,
                color = MaterialTheme.colorScheme.onBackground,
                modifier = Modifier
                    .padding(start = OcDimens.gap)
                    .semantics { heading() },
            )
            // The weight gives the subtitle the leftover width, so "See all" and the arrows keep
            // their size and the subtitle ellipsizes instead.
            Text(
                text = ocString(
                    if (wide) OcStr.live_chart_subtitle else OcStr.live_chart_subtitle_short,
                ),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier
                    .weight(1f)
                    .padding(start = OcDimens.gap),
            )
            // "See all" appears only when the Charts screen can be opened.
            if (actions.canOpen(Screen.Charts)) {
                Box(
                    modifier = Modifier
                        .padding(start = OcDimens.gap)
                        .ocClickable(ocString(OcStr.home_charts_all), Role.Button) {
                            actions.openScreen(Screen.Charts)
                        }
                        .ocTestId("home.chart.seeall"),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        ocString(OcStr.home_see_all),
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
            }
            // Each arrow is enabled only while the strip can still scroll that way, so both are
            // disabled at the ends.
            if (arrows) {
                // The arrows page two cards back or forward.
                ScrollArrow(
                    forward = false,
                    modifier = Modifier.ocTestId("home.chart.prev"),
                    enabled = scroll.canScrollBackward,
                ) { chartPage(scope, scroll, step, -2) }
                // Pages forward by twice the step, which is two cards plus their gaps.
                ScrollArrow(
                    forward = true,
                    modifier = Modifier.ocTestId("home.chart.next"),
                    enabled = scroll.canScrollForward,
                ) { chartPage(scope, scroll, step, 2) }
            }
        }

        // The shelf style wires wheel input to paging and scrolling of the strip.
        Row(
            modifier = shelf.wheel(
                Modifier.fillMaxWidth(),
                { dir -> chartScroll(scroll, scope, step, dir) },
                { notches -> chartNotchScroll(scroll, density, notches) },
            )
                .horizontalScroll(
                    scroll,
                    flingBehavior = rememberSnapFlingBehavior(snap),
                )
                .padding(horizontal = gutter)
                .ocTestId("home.chart.row"),
            horizontalArrangement = Arrangement.spacedBy(OcDimens.chartCardGap),
            verticalAlignment = Alignment.Top,
        ) {
            // Keyed by chart rank.
            rows.forEach { entry ->
                key(entry.row.rank) {
                    // Every card gets the same width, so the pixel step above stays valid across
                    // the whole strip.
                    ChartCard(entry, top, actions, cardWidth)
                }
            }
        }
    }
}

// Fills a shelf row with one tile per world entry, keyed by the tile key.
private fun LazyListScope.shelfRow(
    block: HomeBlock.World,
    tileWidthDp: Dp,
    actions: HomeActions,
) {
    // Tile keys must be unique within this list or Compose throws; a shared content type lets
    // tiles reuse slots.
    items(block.tiles, key = { it.key }, contentType = { "tile" }) { tile ->
        Tile(tile = tile, actions = actions, width = tileWidthDp)
    }
}

/** Draws one Home block with the view of its kind. */
@Composable
fun HomeBlockItem(block: HomeBlock, actions: HomeActions) {
    when (block) {
        is HomeBlock.Hero -> HeroBlock(block, actions)
        is HomeBlock.Shelf -> ShelfBlock(block, actions)
        // Each style draws the row's entries in its own shape.
        is HomeBlock.CatalogRow -> CatalogRowBlock(
            block, block.style, block.kicker, actions,
            block.entries.map { ShelfGenreRow(it.title, it.art, it.target) },
            block.entries.map { ShelfAlbumRow(it.title, it.detail.orEmpty(), it.art, it.target) },
            block.entries.map { ShelfNameRow(it.title, it.detail, it.target) },
        )
        is HomeBlock.OnAir -> OnAirBlock(block, actions)
        is HomeBlock.World -> WorldBlock(block, actions)
        is HomeBlock.Chart -> BoxWithConstraints(Modifier.fillMaxWidth()) {
            val shelf = LocalShelfStyle.current
            ChartBlock(
                gutter = OcDimens.screenPadding,
                rows = block.rows,
                wide = LocalWideGrid.current,
                density = LocalDensity.current,
                scroll = rememberScrollState(),
                shelf = shelf,
                scope = rememberCoroutineScope(),
                actions = actions,
                // Arrows come with the fitted (desktop) shelf style, like the other scrolled rows.
                arrows = shelf.fit,
                top = block.rows.maxOfOrNull { it.row.plays } ?: 0,
            )
        }
    }
}

/** Section heading followed by a horizontal shelf of world tiles. */
@Composable
fun WorldBlock(
    block: HomeBlock.World,
    actions: HomeActions,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(OcDimens.gap),
    ) {
        SectionHeading(
            title = ocString(OcStr.live_world_title),
            subtitle = ocString(OcStr.live_world_subtitle),
        )
        ShelfRow(OcDimens.worldTileWidth) { tileWidth -> shelfRow(block, tileWidth, actions) }
    }
}

/**
 * Snapping for the chart strip: a fling settles on a whole multiple of [step] px, the next one
 * in the fling's direction, or the nearest one when it has no speed.
 */
private fun chartSnap(scroll: ScrollState, step: Float): SnapLayoutInfoProvider = object : SnapLayoutInfoProvider {
    override fun calculateSnapOffset(velocity: Float): Float {
        val at = scroll.value.toFloat()
        val before = floor(at / step) * step
        val after = before + step
        val target = when {
            velocity > 0f -> after
            velocity < 0f -> before
            else -> if (at - before <= after - at) before else after
        }
        return target.coerceIn(0f, scroll.maxValue.toFloat()) - at
    }
}

/**
 * An editorial row's heading: the optional [kicker] above the title, and the [actionLabel]
 * action at the end.
 */
@Composable
internal fun OcSectionHeader(title: String, kicker: String?, actionLabel: String, onAction: () -> Unit) {
    Column {
        if (kicker != null) {
            Text(
                kicker,
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.primary,
                modifier = Modifier.padding(horizontal = OcDimens.screenPadding),
            )
        }
        SectionHeading(title, action = HeadingAction(actionLabel, "$title · $actionLabel", onClick = onAction))
    }
}

/** A genre entry of an editorial row: its name, its cover when it has one, the screen it opens. */
data class ShelfGenreRow(val name: String, val cover: String?, val target: Screen?)

/** A track entry of an editorial row. */
data class ShelfAlbumRow(val title: String, val artist: String, val artwork: String?, val target: Screen?)

/** A named entry of an editorial row (a chart line, an artist), with an optional detail line. */
data class ShelfNameRow(val name: String, val detail: String?, val target: Screen?)

/** Taps open [target] when there is one and the app can open it; otherwise nothing is clickable. */
@Composable
private fun Modifier.opens(target: Screen?, label: String, actions: HomeActions): Modifier {
    val open = target?.takeIf { actions.canOpen(it) } ?: return this
    return ocClickable(label, Role.Button) { actions.openScreen(open) }
}

/** Genre squares in one scrolled line; with [showCovers] each square shows its cover. */
@Composable
internal fun GenreGridShelf(rows: List<ShelfGenreRow>, showCovers: Boolean, actions: HomeActions) {
    ShelfRow(OcDimens.shelfCardWidth) { width ->
        items(rows, key = { "g:${it.name}" }, contentType = { "genre" }) { row ->
            Box(
                Modifier
                    .size(width)
                    .clip(RoundedCornerShape(OcDimens.cardCorner))
                    .background(MaterialTheme.colorScheme.surfaceVariant)
                    .opens(row.target, row.name, actions),
                contentAlignment = Alignment.BottomStart,
            ) {
                if (showCovers) Artwork(row.cover, null, Modifier.size(width))
                Text(
                    row.name,
                    style = MaterialTheme.typography.titleSmall,
                    color = MaterialTheme.colorScheme.onSurface,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(OcDimens.smallGap),
                )
            }
        }
    }
}

/** Track cards in one scrolled line: artwork, title and artist. */
@Composable
internal fun AlbumShelf(albumRows: List<ShelfAlbumRow>, actions: HomeActions) {
    ShelfRow(OcDimens.shelfCardWidth) { width ->
        items(albumRows, key = { "a:${it.title}:${it.artist}" }, contentType = { "album" }) { row ->
            Column(
                Modifier.width(width).opens(row.target, "${row.title}, ${row.artist}", actions),
                verticalArrangement = Arrangement.spacedBy(OcDimens.smallGap / 2),
            ) {
                Artwork(row.artwork, null, Modifier.size(width).clip(RoundedCornerShape(OcDimens.cardCorner)))
                Text(row.title, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(
                    row.artist,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/** A ranked column of entries, numbered from 1. */
@Composable
internal fun ShelfList(rows: List<ShelfNameRow>, actions: HomeActions) {
    Column(Modifier.padding(horizontal = OcDimens.screenPadding)) {
        rows.forEachIndexed { i, row -> NameLine("${i + 1}", row, actions) }
    }
}

/** A plain column of entries. */
@Composable
internal fun ShelfNameList(nameRows: List<ShelfNameRow>, actions: HomeActions) {
    Column(Modifier.padding(horizontal = OcDimens.screenPadding)) {
        nameRows.forEach { row -> NameLine(null, row, actions) }
    }
}

@Composable
private fun NameLine(rank: String?, row: ShelfNameRow, actions: HomeActions) {
    Row(
        Modifier.fillMaxWidth().opens(row.target, row.name, actions).padding(vertical = OcDimens.smallGap / 2),
        horizontalArrangement = Arrangement.spacedBy(OcDimens.smallGap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (rank != null) Text(rank, style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.primary)
        Column(Modifier.weight(1f)) {
            Text(row.name, style = MaterialTheme.typography.bodyLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
            row.detail?.let {
                Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1)
            }
        }
    }
}


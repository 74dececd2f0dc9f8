package com.talsatix.app.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import com.talsatix.shared.catalog.ClipCard
import androidx.compose.ui.unit.dp

import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocScrim
import com.talsatix.app.theme.ocTestId
import com.talsatix.app.theme.openingMark
import com.talsatix.app.ui.Artwork
import com.talsatix.app.ui.CardPlayButton
import com.talsatix.app.ui.LocalStationBadges
import com.talsatix.app.ui.LocalWideGrid
import com.talsatix.app.ui.ShelfRow
import com.talsatix.app.ui.StationBadgeMark
import com.talsatix.app.ui.entityMenu
import com.talsatix.app.ui.itemMenu
import com.talsatix.app.ui.ItemMenuRequest
import com.talsatix.shared.catalog.HomeBlock
import com.talsatix.shared.catalog.PlayAction
import com.talsatix.shared.catalog.ShelfCard
import com.talsatix.shared.catalog.ShelfId
import com.talsatix.shared.catalog.shelfHub
import com.talsatix.shared.catalog.stationLogoFallback
import com.talsatix.shared.clip.unseenFirst
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.station.stationHint
import com.talsatix.shared.store.RecordKind
import com.talsatix.ui.log.UiLog
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/**
 * The `when` covers every ShelfId, so adding a constant breaks the build until it gets a title
 * here. HOT and MOST_PLAYED_PODCASTS reuse the live screens' titles.
 */
@Composable
private fun shelfTitle(id: ShelfId): String = ocString(
    when (id) {
        ShelfId.TRENDING -> OcStr.home_shelf_trending
        ShelfId.HOT -> OcStr.live_hot_title
        ShelfId.POPULAR_PODCASTS -> OcStr.home_shelf_podcasts
        ShelfId.MOST_PLAYED_PODCASTS -> OcStr.live_shows_title
        ShelfId.POPULAR_BOOKS -> OcStr.home_shelf_books
        ShelfId.CLIPS -> OcStr.home_shelf_clips
    }
)

/** Separator joining a shelf title and "See all". */
private const val SEE_ALL_SEP = " · "

/**
 * The screen a shelf card opens natively, chosen by its `id` prefix and slug; null when the card
 * has no slug to open.
 */
fun nativeScreen(card: ShelfCard): Screen? = when {
    // Order matters: only `radio:` and `book:` are recognised. Any other prefix opens a Show when
    // it has a podcast slug.
    card.id.startsWith("radio:") ->
        card.stationSlug?.let { slug -> Screen.PlayStation(slug, stationHint(card.title, card.artwork)) }
    // A book card without a book slug gets null and never falls through to the Show branch.
    card.id.startsWith("book:") -> card.bookSlug?.let(Screen::Book)
    else -> card.podcastSlug?.let(Screen::Show)
}

/** Logs a native open of [screen] from home. */
fun logHomeOpen(screen: Screen) = UiLog.i("OcHome", "open kind=${homeOpenKind(screen)} native=true")

/** The kind of [screen] as logged by [logHomeOpen]. */
fun homeOpenKind(screen: Screen): String = when (screen) {
    is Screen.Show -> "SHOW"
    is Screen.Book -> "BOOK"
    is Screen.Artist -> "ARTIST"
    is Screen.Country -> "COUNTRY"
    is Screen.Genre -> "GENRE"
    is Screen.Clip -> "CLIP"
    is Screen.Charts -> "CHARTS"
    else -> "STATION"
}

/** A shelf as a heading and a horizontal rail; renders nothing when it has no cards and no clips to play. */
@Composable
fun ShelfBlock(shelf: HomeBlock.Shelf, actions: HomeActions, modifier: Modifier = Modifier) {
    // Hot and Trending render through the host's station shelf when it provides one.
    if (shelf.id == ShelfId.HOT || shelf.id == ShelfId.TRENDING) {
        LocalHomeSlots.current.stationShelf?.let { render ->
            render(shelf, actions, modifier)
            // `let` is inline, so this returns from ShelfBlock itself. The default heading and
            // rail are skipped entirely.
            return
        }
    }
    // Clip players; null where the host provides none.
    val clips = LocalHomeSlots.current.clipRings
    // Nothing to show: no cards, and no clip players or no clips.
    if ((clips == null || shelf.clips.isEmpty()) && shelf.cards.isEmpty()) return
    Column(modifier, verticalArrangement = Arrangement.spacedBy(OcDimens.gap), horizontalAlignment = Alignment.Start) {
        val title = shelfTitle(shelf.id)
        // Trailing "See all" opens the shelf's hub; omitted when there is none or the host can't open it.
        val hub = shelfHub(shelf.id)?.takeIf { actions.canOpen(it) }
        val seeAll = ocString(OcStr.home_see_all)
        SectionHeading(
            title,
            action = hub?.let {
                HeadingAction(
                    seeAll,
                    "$title$SEE_ALL_SEP$seeAll",
                ) {
                    // The log names the target screen by its class name.
                    UiLog.i("OcHome", "seeall shelf=${shelf.id.name} screen=${it::class.simpleName}")
                    actions.openScreen(it)
                }
            },
        )
        // Unseen clips first, only when clip players are on.
        val seen = clips?.seen() ?: emptySet()
        // With clip players off, no clips render even if the shelf carries some.
        val ordered = if (clips == null) {
            emptyList()
        } else {
            // Codes are mapped back to clips by first match. If two clips share a code, that code
            // resolves to the first clip each time.
            unseenFirst(shelf.clips.map { it.code }, seen)
                .mapNotNull { c -> shelf.clips.firstOrNull { it.code == c } }
        }
        // A clips-only rail uses narrower tiles.
        val clipsOnly = shelf.cards.isEmpty()
        // Wide-grid cells are at least 112 dp for a clips-only rail and 160 dp otherwise.
        ShelfRow(
            OcDimens.shelfCardWidth,
            wideMinTile = if (clipsOnly) 112.dp else 160.dp,
        ) { cardWidth ->
            items(shelf.cards, key = { it.id }, contentType = { "card" }) { card ->
                ShelfCardView(card, shelf.id == ShelfId.HOT, actions, cardWidth)
            }
            // The `clip:` prefix keeps clip keys apart from card ids in the same lazy row.
            items(ordered, key = { "clip:${it.code}" }, contentType = { "clip" }) { clip ->
                shelfClipItem(clip, cardWidth = cardWidth, clips = clips, shelf = shelf, seen = seen, actions = actions)
            }
        }
    }
}

/** The long-press menu for a shelf card, from its `id` prefix and slug; null when there is none. */
@Composable
fun shelfCardMenu(card: ShelfCard): ItemMenuRequest? {
    // Only an immediate play action supplies the now-playing item. `getOrNull` yields null when
    // `start` is out of range.
    val play = card.play as? PlayAction.Now
    return when {
        card.id.startsWith("radio:") && card.stationSlug != null ->
            entityMenu(
                kind = RecordKind.STATION,
                id = card.id.removePrefix("radio:"),
                slug = card.stationSlug,
                title = card.title,
                artwork = card.artwork,
                playable = play?.items?.getOrNull(play.start),
            )
        // Unlike the other branches, the book and show menus pass the subtitle as the last
        // argument.
        card.id.startsWith("book:") && card.bookSlug != null ->
            entityMenu(RecordKind.BOOK, card.id.removePrefix("book:"), card.bookSlug, card.title, card.artwork, card.subtitle)
        // A podcast card gets a menu only when its id, without the prefix, differs from its slug.
        card.id.startsWith("podcast:") && card.podcastSlug != null &&
            card.id.removePrefix("podcast:") != card.podcastSlug -> // no menu when the id is just the slug
            entityMenu(RecordKind.SHOW, card.id.removePrefix("podcast:"), card.podcastSlug, card.title, card.artwork, card.subtitle)
        else -> null // unknown prefix or no slug: no menu
    }
}

@Composable
fun ShelfCardView(card: ShelfCard, hot: Boolean, actions: HomeActions, width: Dp = OcDimens.shelfCardWidth, testId: String? = null) {
    // A rail passes its own card width; the default is [OcDimens.shelfCardWidth].
    val colors = MaterialTheme.colorScheme
    // Rows inside the card are spaced by half of `smallGap`.
    Column(Modifier.width(width), verticalArrangement = Arrangement.spacedBy(OcDimens.smallGap / 2), horizontalAlignment = Alignment.Start) {
        Box(Modifier.size(width).clip(RoundedCornerShape(OcDimens.cardCorner))) {
            // The artwork is a square whose side equals the card width.
            val art = Modifier.size(width).openingMark(card.stationSlug)
            // A card with a native screen opens it on tap and offers its long-press menu.
            val nav = nativeScreen(card)?.takeIf { actions.canOpen(it) }
            val menu = shelfCardMenu(card)
            // Without an openable screen, the artwork gets neither tap nor menu, even when a menu
            // exists. The test id is applied in both cases.
            val tap = (if (nav != null) art.itemMenu(menu, card.title, Role.Button) { actions.openScreen(nav) } else art)
                .let { if (testId != null) it.ocTestId(testId) else it }
            Artwork(
                card.artwork,
                null,
                tap,
                card.logo,
                fallbackUrl = if (card.logo) stationLogoFallback(card.artwork) else null,
            )
            // The station badge sits top-end and the live badge top-start, so they don't overlap.
            card.stationSlug?.let { StationBadgeMark(LocalStationBadges.current.of(it), Modifier.align(Alignment.TopEnd)) }
            // Live badge on a scrim, readable over any artwork.
            if (card.live) {
                // Modifier order sets the layout. The outer padding insets the badge from the
                // corner. The scrim is drawn behind the text only. The inner padding widens the
                // scrim sideways.
                Text(ocString(OcStr.home_live), style = MaterialTheme.typography.labelMedium, color = colors.onBackground,
                    modifier = Modifier.align(Alignment.TopStart).padding(OcDimens.smallGap)
                        .background(ocScrim(), RoundedCornerShape(OcDimens.smallGap))
                        .padding(horizontal = OcDimens.smallGap))
            }
            // One-tap play over the artwork.
            card.play?.let { action ->
                CardPlayButton(card.title, { actions.play(action, "SHELF") }, Modifier.matchParentSize(), card.stationSlug, (action as? PlayAction.Now)?.items?.firstOrNull()?.id)
            }
        }
        // Title and subtitle wrap to at most two lines.
        Text(card.title, style = MaterialTheme.typography.titleSmall, color = colors.onBackground,
            maxLines = 2, overflow = TextOverflow.Ellipsis)
        card.subtitle?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = colors.onSurfaceVariant,
            maxLines = 2, overflow = TextOverflow.Ellipsis) }
    }
}

/** One clip on a shelf rail: its ring at the rail's card width, highlighted until it is seen. */
@Composable
private fun shelfClipItem(
    clip: ClipCard,
    cardWidth: Dp,
    clips: ClipRings?,
    shelf: HomeBlock.Shelf,
    seen: Set<String>,
    actions: HomeActions,
) {
    Box(Modifier.width(cardWidth), contentAlignment = Alignment.TopCenter) {
        clips?.Ring(clip, shelf.clips, clip.code !in seen, actions)
    }
}

/*
 * Builds the two podcast-hub carousels for a lazy list. Pure state reducers decide whether each
 * row is hidden, loading or filled, and podcastHubCarousels turns that decision into list items.
 * Each row is a Carousel, a heading plus either a ShelfRow of cards or a fixed, non-scrolling row
 * of skeleton cards. EpisodeCard and ShowCard map their data onto the shared CardWithText layout,
 * which attaches an item menu from entityMenu and an open action that navigates through the
 * caller's push callback.
 */
package com.talsatix.app.browse

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.talsatix.app.home.HeadingAction
import com.talsatix.app.home.SectionHeading
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.ui.Artwork
import com.talsatix.app.ui.ItemMenuRequest
import com.talsatix.app.ui.ShelfRow
import com.talsatix.app.ui.entityMenu
import com.talsatix.app.ui.itemMenu
import com.talsatix.shared.catalog.CatalogPodcast
import com.talsatix.shared.catalog.episodePlayable
import com.talsatix.shared.catalog.isCatalogSlug
import com.talsatix.shared.library.LatestEpisode
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.platform.ocNowMs
import com.talsatix.shared.search.ResultKind
import com.talsatix.shared.search.SearchRow
import com.talsatix.shared.search.rowScreen
import com.talsatix.shared.store.RecordKind
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/** Placeholder cards shown while a row loads. */
private const val SKELETON_CARDS = 4

/** Height of the two skeleton text bars. */
private val BAR_HEIGHT = 12.dp

/** Reduce the FROM-YOUR-SHOWS condition tree to exactly what the row renders. No follows →
 *  Hidden always. */
fun fromShowsState(
    loaded: Boolean,
    read: Boolean,
    outage: Boolean,
    followed: Set<String>,
    newest: List<LatestEpisode>,
): FromShows = when {
    // If data is not loaded or there are no follows, the row is hidden even when newest holds
    // episodes, so an empty follow set never shows skeletons.
    !loaded || followed.isEmpty() -> FromShows.Hidden
    // Any episodes win over the read and outage flags. For example, loaded with follows, outage
    // true and two episodes gives Cards with those two episodes.
    newest.isNotEmpty() -> FromShows.Cards(newest)
    // Skeletons show only while episodes are unread and there is no outage. Once read with nothing
    // found, or during an outage, the row collapses.
    !read && !outage -> FromShows.Loading
    else -> FromShows.Hidden
}

/** TOP SHOWS shows skeleton cards while loading and cards once OK; every other state collapses. */
fun topShowsVisible(ui: TopShowsUi): Boolean = when (ui.state) {
    // OK with an empty list hides the row rather than showing an empty carousel.
    BrowseState.OK -> ui.shows.isNotEmpty()
    // LOADING stays visible whatever shows holds; the carousel then renders skeletons while shows
    // is empty.
    BrowseState.LOADING -> true
    else -> false
}

/** The two podcast-hub rows as separate `carousel` items: FROM YOUR SHOWS and TOP SHOWS, each
 *  collapsing when it has nothing to show. */
fun LazyListScope.podcastHubCarousels(
    from: FromShows,
    top: TopShowsUi,
    push: (Screen) -> Unit,
    onSeeAllTop: () -> Unit,
    onShowOpened: () -> Unit,
) {
    // The fixed keys "from-shows" and "top-shows" keep each row's lazy-list identity stable as its
    // state changes between loading and cards.
    if (from != FromShows.Hidden) {
        item(key = "from-shows", contentType = "carousel") {
            Carousel(ocString(OcStr.hub_from_your_shows), null) {
                // Hidden was filtered out above, so when fromShowsState is the source only Cards
                // or Loading reach here, and the else branch draws the loading skeleton.
                when (from) {
                    is FromShows.Cards -> ShelfRow(OcDimens.shelfCardWidth) { w ->
                        items(from.episodes.size, key = { "fs:" + from.episodes[it].episode.id }, contentType = { "episode" }) {
                            // The "fs:" prefix plus the episode id must be unique within the row,
                            // so two entries with the same episode id would clash as lazy-list
                            // keys.
                            EpisodeCard(from.episodes[it], w, push)
                        }
                    }
                    else -> SkeletonRow()
                }
            }
        }
    }
    if (topShowsVisible(top)) {
        item(key = "top-shows", contentType = "carousel") {
            val title = ocString(OcStr.car_section_top_shows)
            val seeAll = ocString(OcStr.home_see_all)
            // The see-all action appears only once shows exist. Its spoken label joins the title
            // and the action as "title · seeAll".
            Carousel(title, if (top.shows.isEmpty()) null else HeadingAction(seeAll, "$title · $seeAll", onClick = onSeeAllTop)) {
                // An empty list here can only mean LOADING, because OK with no shows was already
                // rejected by topShowsVisible.
                if (top.shows.isEmpty()) SkeletonRow() else ShelfRow(OcDimens.shelfCardWidth) { w ->
                    items(top.shows.size, key = { "ts:" + top.shows[it].id }, contentType = { "show" }) {
                        ShowCard(top.shows[it], w, push, onShowOpened)
                    }
                }
            }
        }
    }
}

/** Heading + carousel, one LazyColumn section. */
@Composable
private fun Carousel(title: String, action: HeadingAction?, content: @Composable () -> Unit) {
    // The bottom padding separates this section from the next item in the list.
    Column(Modifier.fillMaxWidth().padding(bottom = OcDimens.smallGap), verticalArrangement = Arrangement.spacedBy(OcDimens.gap)) {
        SectionHeading(title, action = action)
        content()
    }
}

/**
 * Draws four placeholder cards with user scrolling disabled, since the row has no real content to
 * scroll.
 */
@Composable
private fun SkeletonRow() = ShelfRow(OcDimens.shelfCardWidth, userScrollEnabled = false) { w ->
    items(SKELETON_CARDS, key = { "sk$it" }, contentType = { "skeleton" }) { SkeletonCard(w) }
}

@Composable
private fun SkeletonCard(width: Dp) {
    val plate = MaterialTheme.colorScheme.surfaceVariant
    Column(Modifier.width(width), verticalArrangement = Arrangement.spacedBy(OcDimens.smallGap / 2)) {
        // A square plate the width of the card stands in for artwork, followed by bars at 80% and
        // 50% width for the title and subtitle.
        Box(Modifier.size(width).clip(RoundedCornerShape(OcDimens.cardCorner)).background(plate))
        Box(Modifier.padding(top = OcDimens.smallGap / 2).fillMaxWidth(0.8f).height(BAR_HEIGHT).clip(RoundedCornerShape(OcDimens.smallGap / 2)).background(plate))
        Box(Modifier.padding(top = OcDimens.smallGap / 2).fillMaxWidth(0.5f).height(BAR_HEIGHT).clip(RoundedCornerShape(OcDimens.smallGap / 2)).background(plate))
    }
}

@Composable
private fun CardWithText(width: Dp, art: String?, title: String, subtitle: String?, spoken: String, menu: ItemMenuRequest?, onOpen: () -> Unit) {
    val colors = MaterialTheme.colorScheme
    Column(Modifier.width(width), verticalArrangement = Arrangement.spacedBy(OcDimens.smallGap / 2)) {
        Box(Modifier.size(width).clip(RoundedCornerShape(OcDimens.cardCorner))) {
            // The artwork carries both the menu and the open click. It gets a null description,
            // and spoken is passed to itemMenu with Role.Button instead.
            Artwork(art, null, modifier = Modifier.size(width).itemMenu(menu, spoken, Role.Button, onOpen))
        }
        // Title and subtitle are each capped at two lines with an ellipsis, keeping card heights
        // bounded.
        Text(title, color = colors.onBackground, style = MaterialTheme.typography.titleSmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
        subtitle?.let { Text(it, color = colors.onSurfaceVariant, style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis) }
    }
}

@Composable
private fun EpisodeCard(row: LatestEpisode, width: Dp, push: (Screen) -> Unit) {
    val ep = row.episode
    // The episode image falls back to the show's image when absent.
    val art = ep.image ?: row.showImage
    // Playability is evaluated against the current clock on each composition of the card.
    val menu = entityMenu(RecordKind.EPISODE, ep.id, ep.slug, ep.title, art, row.showTitle, episodePlayable(row.podcast, ep, ocNowMs()))
    // For example, an episode title and a show title are spoken as "episode title, show title".
    val spoken = listOf(ep.title, row.showTitle).joinToString(", ")
    CardWithText(width, art, ep.title, row.showTitle, spoken, menu) {
        // The episode screen opens only when the slug passes isCatalogSlug; otherwise the tap
        // falls back to the show screen.
        push(if (isCatalogSlug(ep.slug)) Screen.Episode(row.showSlug, ep.slug) else Screen.Show(row.showSlug))
    }
}

@Composable
private fun ShowCard(show: CatalogPodcast, width: Dp, push: (Screen) -> Unit, opened: () -> Unit) {
    // The show is wrapped as a podcast SearchRow so rowScreen resolves its destination the same
    // way it does for search rows.
    val row = SearchRow(ResultKind.PODCAST, show.id, show.slug, show.title, show.image, show.author, "")
    val screen = rowScreen(row)
    val menu = entityMenu(RecordKind.SHOW, show.id, show.slug, show.title, show.image, show.author)
    CardWithText(width, show.image, show.title, null, show.title, menu) {
        // A null screen makes the tap do nothing; opened runs just before push, and only when
        // navigation happens.
        if (screen != null) { opened(); push(screen) }
    }
}

package com.talsatix.app.collections

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.talsatix.app.detail.DetailRead
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocTestId
import com.talsatix.app.ui.Artwork
import com.talsatix.app.ui.ExpandableText
import com.talsatix.app.ui.ItemMenuButton
import com.talsatix.app.ui.LocalCanOpen
import com.talsatix.app.ui.MoreOnSite
import com.talsatix.app.ui.OcArtworkTile
import com.talsatix.app.ui.PublishTitle
import com.talsatix.app.ui.entityMenu
import com.talsatix.app.ui.itemMenu
import com.talsatix.shared.collections.CollectionItem
import com.talsatix.shared.collections.CollectionPage
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.store.RecordKind
import com.talsatix.shared.sync.Reachability
import com.talsatix.ui.platform.LocalSiteOpener
import com.talsatix.ui.strings.OcPlural
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocPlural
import com.talsatix.ui.strings.ocString

/** Collection-detail screen body.
 *
 * It opens the collection through [read] while shown, forwards [reachability] changes, and renders the loaded
 * page as a [LazyColumn]: the collection head (cover + name + kind badge + count + owner) → the description
 * with "read more" → the member rows → "more on the site". Until a page is available a notice replaces the body.
 *
 * [push] opens a screen on the navigation stack; [modifier] applies to the notice or the list. */
@Composable
fun CollectionScreen(
    read: DetailRead<CollectionPage>,
    slug: String,
    reachability: Reachability,
    push: (Screen) -> Unit,
    modifier: Modifier = Modifier,
) {
    val site = LocalSiteOpener.current

    // Opens the collection while this screen is in composition.
    DisposableEffect(read, slug) { read.open(slug); onDispose { read.close() } }
    // This runs on first composition and again on every reachability change, forwarding each value
    // once.
    LaunchedEffect(reachability) { read.onReachability(reachability) }

    val v = read.ui
    val page = v.value

    // The top-bar title follows the collection's name once the page is loaded.
    PublishTitle(page?.card?.name)

    // The title was already published as null above. Returning here means no list is composed
    // until a page exists.
    if (page == null) {
        CollectionNotice(v.state, OcStr.collections_offline, OcStr.collections_unavailable, read::retry, modifier)
        return
    }

    // remember keeps one lambda per site opener, so recomposition does not hand MoreOnSite a new
    // instance.
    val onMoreOnSite = remember(site) { { path: String -> site.open(path); Unit } }

    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(vertical = OcDimens.screenPadding),
        verticalArrangement = Arrangement.spacedBy(OcDimens.gap),
    ) {
        // Fixed keys have no colon and member keys always do, so they cannot clash with `type:id`
        // keys.
        item(key = "head", contentType = "head") { CollectionHead(page) }

        // The collection's own description, when present — "read more" past six lines.
        page.card.description?.takeIf { it.isNotBlank() }?.let { text ->
            item(key = "about", contentType = "about") {
                ExpandableText(text, ABOUT_LINES, ocString(OcStr.show_read_more), ocString(OcStr.show_show_less))
            }
        }

        // Rows key by `type:id`, never an index.
        items(
            page.items,
            key = { "${it.type}:${it.id}" },
            contentType = { "item" },
        ) { CollectionItemRow(it, push) }

        // For example, slug "jazz" gives "/collections/jazz".
        item(key = "site", contentType = "site") { MoreOnSite("/collections/${page.card.slug}", onMoreOnSite) }
    }
}

/* ------------------------- hierarchical sub-composables ------------------------- */

@Composable
private fun CollectionHead(page: CollectionPage) {
    val c = MaterialTheme.colorScheme
    val card = page.card
    // The member count through the plural strings.
    val count = ocPlural(OcPlural.collections_item_count, card.itemCount, card.itemCount)
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = OcDimens.screenPadding),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(OcDimens.gap),
    ) {
        Artwork(
            card.cover,
            null,
            Modifier.size(OcDimens.heroArtwork).clip(RoundedCornerShape(OcDimens.cardCorner)),
        )
        Column(Modifier.weight(1f)) {
            // Up to three lines for the title.
            Text(
                card.name,
                style = MaterialTheme.typography.titleLarge,
                color = c.onBackground,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
            Text(badgeText(card.type), style = MaterialTheme.typography.labelMedium, color = c.primary)
            Text(count, style = MaterialTheme.typography.bodySmall, color = c.onSurfaceVariant)
            // The byline appears only when the collection has an owner.
            card.owner?.let {
                Text(
                    ocString(OcStr.collections_by, it),
                    style = MaterialTheme.typography.bodySmall,
                    color = c.onSurfaceVariant,
                )
            }
        }
    }
}

/**
 * One member row: artwork tile + name/subtitle/note. A member that resolves ([itemOpen]) to a screen that can
 * be opened is its own tap target and pushes that screen; one that doesn't is inert. The note reads quieter
 * than the subtitle.
 */
@Composable
private fun CollectionItemRow(item: CollectionItem, push: (Screen) -> Unit) {
    val c = MaterialTheme.colorScheme
    // Null when the member resolves to no screen or LocalCanOpen rejects it. The row is then
    // inert, with no tap action or label.
    val target = itemOpen(item)?.takeIf { LocalCanOpen.current(it) }
    // Null parts are dropped. For example, name "A", no subtitle and note "B" give "A, B".
    val label = listOfNotNull(item.name, item.subtitle, item.note).joinToString(", ")

    // The member's record-menu request, for a member whose target is a station, show or book;
    // any other member gets no menu.
    val kind = when (item.target) {
        is Screen.PlayStation -> RecordKind.STATION
        is Screen.Show -> RecordKind.SHOW
        is Screen.Book -> RecordKind.BOOK
        else -> null
    }
    // This matches the kind switch case for case, so a member with a menu kind always gets a slug.
    val menuSlug = when (val t = item.target) {
        is Screen.PlayStation -> t.slug
        is Screen.Show -> t.slug
        is Screen.Book -> t.slug
        else -> null
    }
    val menu = kind?.let { k ->
        entityMenu(
            kind = k, id = item.id, slug = menuSlug,
            title = item.name, artwork = item.image,
            subtitle = item.subtitle,
        )
    }

    // This lambda is passed only in the target != null branch below, so target!! cannot throw
    // there. Keying remember on target and push rebuilds the lambda when either changes, so it
    // never pushes a stale screen.
    val open = remember(target, push) {
        {
            logOpen(openKind(target!!))
            push(target)
        }
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            // Trailing breathing room when there's no menu button; with a menu, the button fills the edge.
            .padding(end = if (menu == null) OcDimens.screenPadding else 0.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The navigable area — the tap target for a resolving member, carrying its record menu.
        val menuHost = if (target != null) {
            // Only this branch attaches the tap action. An inert row keeps just its weight.
            Modifier.weight(1f).itemMenu(menu, label, Role.Button, open)
        } else {
            Modifier.weight(1f)
        }
        Row(
            modifier = menuHost
                .ocTestId("row")
                .heightIn(min = OcDimens.rowMinHeight)
                .padding(start = OcDimens.screenPadding, top = OcDimens.rowPadding, bottom = OcDimens.rowPadding),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(OcDimens.gap),
        ) {
            // Only station members show as selected, and only a PlayStation target passes a slug.
            OcArtworkTile(
                url = item.image, title = item.name, fit = item.type == "station",
                markSlug = (item.target as? Screen.PlayStation)?.slug,
            )
            Column(Modifier.weight(1f)) {
                Text(item.name, style = MaterialTheme.typography.titleMedium, color = c.onBackground, maxLines = 2, overflow = TextOverflow.Ellipsis)
                item.subtitle?.let {
                    Text(it, style = MaterialTheme.typography.bodyMedium, color = c.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                // The note, quieter than the subtitle above.
                item.note?.let {
                    Text(it, style = MaterialTheme.typography.bodySmall, color = c.onSurfaceVariant, maxLines = NOTE_LINES, overflow = TextOverflow.Ellipsis)
                }
            }
        }
        // The record-menu button on the trailing side.
        ItemMenuButton(menu)
    }
}

/**
 * Number of description lines shown before "read more" appears.
 */
private const val ABOUT_LINES = 6
/**
 * A note ellipsizes after two lines.
 */
private const val NOTE_LINES = 2

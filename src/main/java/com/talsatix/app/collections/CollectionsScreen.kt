/*
 * Renders the collections hub from a hub read and lets the user filter it by type. While the read
 * has no hub value, CollectionNotice shows a skeleton or a notice. Once a hub arrives, the saved
 * chip name and the hub's cards are turned into a view with collectionHubView. That view drives
 * one LazyColumn: an intro, the chips, the featured cards and a grid of the rest. Featured and
 * grid cards share MetaRow and cardLabel, and every card pushes Screen.Collection with its slug.
 */
package com.talsatix.app.collections

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.talsatix.app.browse.ChipRow
import com.talsatix.app.browse.ChipSpec
import com.talsatix.app.browse.ScrollTopOnChange
import com.talsatix.app.browse.tileRows
import com.talsatix.app.detail.DetailRead
import com.talsatix.app.detail.DetailState
import com.talsatix.app.theme.LocalOcColors
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocClickable
import com.talsatix.app.theme.ocScrim
import com.talsatix.app.theme.ocTestId
import com.talsatix.app.ui.Artwork
import com.talsatix.app.ui.DetailNotice
import com.talsatix.app.ui.DetailSkeleton
import com.talsatix.app.ui.OcArtworkTile
import com.talsatix.app.ui.ShelfRow
import com.talsatix.app.ui.tileInitial
import com.talsatix.shared.collections.CollectionCard
import com.talsatix.shared.collections.CollectionFilter
import com.talsatix.shared.collections.CollectionHubView
import com.talsatix.shared.collections.CollectionsHub
import com.talsatix.shared.collections.collectionHubView
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.sync.Reachability
import com.talsatix.ui.log.UiLog
import com.talsatix.ui.strings.OcPlural
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocPlural
import com.talsatix.ui.strings.ocString

/** The key the hub read is opened with. */
private const val HUB_ARG = "hub"

/**
 * Font scale above which grid card names may wrap to a second line; a scale of exactly 1.3 still
 * gets one line.
 */
private const val LARGE_FONT = 1.3f
/**
 * Cards per row passed to tileRows for the grid of non-featured cards.
 */
private const val GRID_COLUMNS = 2

/**
 * The **Collections** hub. A filter-chip row
 * (All · Radio · Podcasts · Audiobooks · Music) over a featured shelf of
 * collections plus a 2-column grid of the rest of the matching type.
 * A card opens [Screen.Collection].
 *
 * The type filter is pure presentation: [read] opens the hub once and
 * [DisposableEffect] closes it on disposal.
 */
@Composable
fun CollectionsScreen(
    read: DetailRead<CollectionsHub>,
    reachability: Reachability,
    push: (Screen) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Keyed on read, so passing a different read closes the old one before the new one is opened
    // with HUB_ARG.
    DisposableEffect(read) {
        read.open(HUB_ARG)
        onDispose { read.close() }
    }
    // Restarts on each new reachability value and forwards it to the read.
    LaunchedEffect(reachability) { read.onReachability(reachability) }

    val ui = read.ui
    // A null value means there is nothing to draw yet, whatever ui.state says.
    val hub = ui.value
    if (hub == null) {
        // Uses the collections offline and unavailable copy, and passes retry so those notices can
        // reload the read.
        CollectionNotice(
            state = ui.state,
            offline = OcStr.collections_offline,
            unavailable = OcStr.collections_unavailable,
            retry = read::retry,
            modifier = modifier,
        )
        // Returning here skips all the state and list setup below until a hub value exists.
        return
    }

    // Holds the enum name rather than the enum so rememberSaveable can keep it across recreation.
    // Chips report the same names through onSelect, so valueOf below can always read it back.
    var selected by rememberSaveable { mutableStateOf("ALL") }
    // Recomputed only when the hub or the selected name changes. For example, tapping the Podcasts
    // chip stores "PODCASTS", and this rebuilds the view with CollectionFilter.PODCASTS.
    val view = remember(hub, selected) {
        collectionHubView(hub.cards, CollectionFilter.valueOf(selected))
    }
    val listState = rememberLazyListState()
    // Keyed on the view's selected filter, so a chip change resets the list state handed in here.
    ScrollTopOnChange(view.selected, listState)
    // Keyed so the log fires once per change of filter, featured count or shown count, not on
    // every recomposition.
    LaunchedEffect(view.selected, view.featured.size, view.shown) {
        UiLog.i(
            "OcCollections",
            "hub filter type=${view.selected.name} featured=${view.featured.size} shown=${view.shown}",
        )
    }
    // Each chip's key is the enum name, which is the same string format that selected stores and
    // CollectionFilter.valueOf parses.
    val chips = view.types.map { ChipSpec(it.name, chipLabel(it)) }

    // Chip row, featured shelf and grid share one LazyColumn:
    // header → chips → featured shelf → grid.
    LazyColumn(
        modifier = modifier.fillMaxSize(),
        state = listState,
        contentPadding = PaddingValues(top = OcDimens.stationHeroGap, bottom = OcDimens.screenPadding),
    ) {
        // Fixed string keys and content types let the LazyColumn keep item identity and reuse
        // compositions across filter changes.
        item(key = "intro", contentType = "intro") {
            HubNote(OcStr.collections_description)
        }
        // A hub with no cards at all shows only the intro and this note, with no chips to switch
        // to.
        if (hub.cards.isEmpty()) {
            item(key = "empty", contentType = "note") {
                HubNote(OcStr.collections_empty)
            }
            // Ends the list builder early, so nothing below is added for an empty hub.
            return@LazyColumn
        }
        // The chip row is left out entirely when the view offers no types.
        if (chips.isNotEmpty()) {
            item(key = "chips", contentType = "chips") {
                // The chip's test id is built from the lower-cased filter name, for example
                // collections.chip.radio.
                ChipRow(
                    chips = chips,
                    selected = view.selected.name,
                    idOf = { "collections.chip.${chipId(CollectionFilter.valueOf(it))}" },
                    onSelect = { selected = it },
                    modifier = Modifier.padding(top = OcDimens.stationHeroGap),
                )
            }
        }
        // This differs from the empty-hub case above: the chips are already in the list, so the
        // user can pick another type to get out of the "none" note.
        if (view.shown == 0) {
            item(key = "none", contentType = "note") { HubNote(OcStr.collections_none) }
            return@LazyColumn
        }

        // The featured heading passes a null count, so no count text is drawn beside it.
        if (view.featured.isNotEmpty()) {
            item(key = "featured-head", contentType = "heading") {
                Heading(ocString(OcStr.collections_featured), null)
            }
            item(key = "featured", contentType = "featured") {
                // A lone featured card spans the padded screen width. Two or more go into a
                // horizontal shelf where each card gets the width ShelfRow supplies.
                if (view.featured.size == 1) {
                    FeaturedCard(
                        card = view.featured.first(),
                        modifier = Modifier
                            .padding(horizontal = OcDimens.screenPadding)
                            .fillMaxWidth(),
                        onClick = { push(Screen.Collection(it.slug)) },
                    )
                } else {
                    // Featured cards inside the shelf are keyed by card id, so their item state
                    // follows the card when the filtered list changes.
                    ShelfRow(OcDimens.collectionFeaturedWidth) { cardWidth ->
                        items(
                            view.featured,
                            key = { it.id },
                            contentType = { "featured-card" },
                        ) { card ->
                            FeaturedCard(
                                card = card,
                                modifier = Modifier.width(cardWidth),
                                onClick = { push(Screen.Collection(it.slug)) },
                            )
                        }
                    }
                }
            }
        }
        // The all-cards heading shows the size of view.rest; seven remaining cards give the count
        // "7".
        if (view.rest.isNotEmpty()) {
            item(key = "all-head", contentType = "heading") {
                Heading(
                    title = ocString(OcStr.collections_all),
                    count = view.rest.size.toString(),
                    modifier = Modifier.padding(
                        top = OcDimens.collectionSectionGap,
                        bottom = OcDimens.gap,
                    ),
                )
            }
            // Grid cards capture their own card for navigation, while FeaturedCard hands its card
            // back through the onClick parameter.
            tileRows(view.rest, columns = GRID_COLUMNS, keyOf = { it.id }) { card ->
                GridCard(
                    card = card,
                    modifier = Modifier.padding(bottom = OcDimens.collectionRowGap),
                    onClick = { push(Screen.Collection(card.slug)) },
                )
            }
        }
    }
}

/**
 * A padded body-text line in the muted colour, used for the intro and the empty and no-match
 * notes.
 */
@Composable
private fun HubNote(text: OcStr) {
    Text(
        text = ocString(text),
        modifier = Modifier.padding(OcDimens.screenPadding),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyLarge,
    )
}

/**
 * A section title row. When count is non-null, a one-line count is added at the end of the row.
 */
@Composable
private fun Heading(title: String, count: String?, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier.fillMaxWidth().padding(horizontal = OcDimens.screenPadding),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets the title take all free width, which pushes the count to the row's end
        // edge; heading() marks it as a heading for screen readers.
        Text(
            text = title,
            modifier = Modifier.weight(1f).semantics { heading() },
            color = MaterialTheme.colorScheme.onBackground,
            style = MaterialTheme.typography.titleLarge,
        )
        if (count != null) {
            // Tagged collections.count so tests can find the number.
            Text(
                text = count,
                modifier = Modifier.ocTestId("collections.count"),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 1,
            )
        }
    }
}

/** The localized label of a filter chip. */
@Composable
private fun chipLabel(f: CollectionFilter): String = when (f) {
    // The All chip reuses the home filter string instead of a collections-specific one.
    CollectionFilter.ALL -> ocString(OcStr.home_filter_all)
    CollectionFilter.RADIO -> ocString(OcStr.collections_filter_radio)
    CollectionFilter.PODCASTS -> ocString(OcStr.collections_filter_podcasts)
    CollectionFilter.AUDIOBOOKS -> ocString(OcStr.collections_filter_audiobooks)
    // The when is used as an expression over an enum, so it must be exhaustive; adding a new
    // CollectionFilter constant forces a new label branch here.
    CollectionFilter.MUSIC -> ocString(OcStr.collections_filter_music)
}

/**
 * Locale.ROOT keeps ids the same on every device. Under a Turkish locale, for example, "RADIO"
 * would otherwise lower-case with a dotless i.
 */
private fun chipId(f: CollectionFilter): String = f.name.lowercase(java.util.Locale.ROOT)

/**
 * The small type label over each card. Types other than podcast, music and
 * audiobook read as radio.
 */
@Composable
fun badgeText(type: String): String = ocString(
    when (badgeType(type)) {
        "podcast" -> OcStr.collections_badge_podcast
        "music" -> OcStr.collections_badge_music
        "audiobook" -> OcStr.collections_badge_audiobook
        else -> OcStr.collections_badge_radio
    },
)

/** The type pill over a grid card's art. */
@Composable
private fun pillText(type: String): String = ocString(
    when (badgeType(type)) {
        "podcast" -> OcStr.collections_pill_podcast
        "music" -> OcStr.collections_pill_music
        "audiobook" -> OcStr.collections_pill_audiobook
        else -> OcStr.collections_pill_radio
    },
)

/** The screen-reader label: name, type, count, owner, featured. Only present
 *  fields appear. */
@Composable
private fun cardLabel(card: CollectionCard): String {
    // itemCount is passed both as the plural quantity and as the format argument.
    val count = ocPlural(OcPlural.collections_item_count, card.itemCount, card.itemCount)
    // A null owner gives null here, and listOfNotNull then drops it from the label.
    val by = card.owner?.let { ocString(OcStr.collections_by, it) }
    val featured = if (card.featured) ocString(OcStr.collections_featured_card) else null
    // Absent parts are skipped rather than left as empty slots. A card with no owner that is not
    // featured is read as name, type and count, separated by ", ".
    return listOfNotNull(
        card.name,
        badgeText(card.type),
        count,
        by,
        featured,
    ).joinToString(", ")
}

/**
 * A card's item count, followed, when the card has an owner, by the owner's
 * avatar and name. The avatar is the owner's image when present, else an
 * initial tile from the name.
 */
@Composable
private fun MetaRow(card: CollectionCard) {
    val colors = MaterialTheme.colorScheme
    val count = ocPlural(OcPlural.collections_item_count, card.itemCount, card.itemCount)
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The trailing " ·" is added only when an owner follows, so the separator never dangles
        // after the count.
        Text(
            text = count + if (card.owner != null) " ·" else "",
            color = colors.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
            maxLines = 1,
        )
        val owner = card.owner
        if (owner != null) {
            Spacer(Modifier.width(OcDimens.smallGap / 2))
            // The circular owner avatar: the owner's image when there is one,
            // else an initial tile from the name.
            val avatar = Modifier.size(OcDimens.collectionAvatar).clip(CircleShape)
            // Checks the avatar image first. Without one, the circle is filled with the container
            // colour and shows tileInitial of the owner name.
            if (card.ownerAvatar != null) {
                Artwork(card.ownerAvatar, null, avatar)
            } else {
                Box(modifier = avatar.background(colors.surfaceContainerHigh), contentAlignment = Alignment.Center) {
                    Text(
                        text = tileInitial(owner),
                        color = colors.onSurface,
                        style = MaterialTheme.typography.labelSmall,
                        maxLines = 1,
                    )
                }
            }
            Spacer(Modifier.width(OcDimens.smallGap / 2))
            // The owner name takes the remaining row width and ends in an ellipsis, so a long name
            // never squeezes the count.
            Text(
                text = owner,
                modifier = Modifier.weight(1f),
                color = colors.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}

/** A featured card: cover, accent type badge, name, description and meta row. */
@Composable
private fun FeaturedCard(card: CollectionCard, modifier: Modifier, onClick: (CollectionCard) -> Unit) {
    val colors = MaterialTheme.colorScheme
    val cardLabel = cardLabel(card)
    // The order matters. Clipping before the background rounds the fill and bounds the click.
    // Padding is added after the click, so the whole padded card responds to taps and carries the
    // label from cardLabel.
    val base = modifier
        .clip(RoundedCornerShape(OcDimens.cardCorner))
        .background(colors.surfaceContainer)
        .ocClickable(cardLabel, Role.Button) { onClick(card) }
    Row(
        modifier = base.ocTestId("collections.featured").padding(OcDimens.gap),
        horizontalArrangement = Arrangement.spacedBy(OcDimens.gap),
        verticalAlignment = Alignment.Top,
    ) {
        // Uses the fixed featured cover size and corner, unlike the grid card, which stretches its
        // artwork to fill a square.
        OcArtworkTile(
            url = card.cover,
            title = card.name,
            size = OcDimens.collectionFeaturedCover,
            corner = OcDimens.collectionFeaturedCorner,
            collection = true,
            glyph = OcDimens.collectionGlyph,
        )
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(OcDimens.smallGap / 2),
            horizontalAlignment = Alignment.Start,
        ) {
            // Shows the same localized badge text as the screen-reader label, upper-cased with
            // Locale.ROOT. The accent colour is taken from LocalOcColors and wrapped in Color.
            Text(
                text = badgeText(card.type).uppercase(java.util.Locale.ROOT),
                color = Color(LocalOcColors.current.accentText),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.labelSmall,
            )
            Text(
                text = card.name,
                color = colors.onBackground,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.titleMedium,
            )
            // A null or blank description draws nothing, so the meta row moves up under the name.
            card.description?.takeIf { it.isNotBlank() }?.let { about ->
                Text(
                    text = about,
                    color = colors.onSurfaceVariant,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            MetaRow(card)
        }
    }
}

/**
 * A 2-column grid card: square cover with the type pill at bottom-start, then
 * the name and the meta row. The whole card is tappable. The name takes two
 * lines above 130% font scale, else one.
 */
@Composable
private fun GridCard(card: CollectionCard, modifier: Modifier, onClick: () -> Unit) {
    val colors = MaterialTheme.colorScheme
    // The density's fontScale reflects the user's text-size setting; a scale of 1.5 exceeds
    // LARGE_FONT and gives two name lines.
    val fontScale = LocalDensity.current.fontScale
    val nameLines = if (fontScale > LARGE_FONT) 2 else 1
    // fillMaxWidth makes the card fill its grid cell, so the square cover below is as wide as the
    // column.
    val clickModifier = modifier
        .fillMaxWidth()
        .ocClickable(cardLabel(card), Role.Button, onClick)
        .ocTestId("collections.card")
    Column(
        modifier = clickModifier,
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Square cover with the type pill.
        Box(modifier = Modifier.fillMaxWidth().aspectRatio(1f), contentAlignment = Alignment.TopStart) {
            // With size null and fillMaxSize, the artwork fills the square Box instead of using a
            // fixed tile size.
            OcArtworkTile(
                url = card.cover, title = card.name,
                modifier = Modifier.fillMaxSize(), size = null,
                collection = true, glyph = OcDimens.collectionGlyph,
            )
            // Type pill bottom-start.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(OcDimens.collectionPillInset)
                    .heightIn(min = OcDimens.collectionPillHeight)
                    .clip(CircleShape)
                    .background(ocScrim())
                    .padding(horizontal = OcDimens.smallGap),
                contentAlignment = Alignment.Center,
            ) {
                // In the pill Box, the inset padding is applied before the clip and the horizontal
                // padding after the background. This keeps the scrim pill off the cover's edge
                // while giving its text room inside the circle shape.
                Text(
                    text = pillText(card.type).uppercase(java.util.Locale.ROOT),
                    color = colors.onBackground,
                    style = MaterialTheme.typography.labelSmall,
                    maxLines = 1,
                )
            }
        }
        // The name and meta row under the cover.
        Text(
            text = card.name,
            modifier = Modifier.padding(top = OcDimens.smallGap - 2.dp),
            color = colors.onBackground,
            overflow = TextOverflow.Ellipsis,
            maxLines = nameLines,
            style = MaterialTheme.typography.titleSmall,
        )
        // Shares MetaRow with FeaturedCard, so the count and owner layout is the same in both card
        // kinds.
        MetaRow(card)
    }
}

/**
 * A compact non-OK state for the collections hub against the collections copy
 * set.
 */
@Composable
fun CollectionNotice(
    state: DetailState,
    offline: OcStr,
    unavailable: OcStr,
    retry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    when (state) {
        // OK is drawn like LOADING, so a state of OK with no hub value still shows the skeleton.
        DetailState.LOADING, DetailState.OK -> DetailSkeleton(modifier)
        // Not-found uses fixed collections copy and passes no retry, so that notice offers no
        // reload.
        DetailState.NOT_FOUND -> DetailNotice(
            title = ocString(OcStr.collections_not_found),
            body = ocString(OcStr.collections_not_found_desc),
            retry = null,
            modifier = modifier,
        )
        // The offline and unavailable notices show only the caller's body text, with no title, and
        // both pass retry through.
        DetailState.OFFLINE -> DetailNotice(
            title = null,
            body = ocString(offline),
            retry = retry,
            modifier = modifier,
        )
        DetailState.UNAVAILABLE -> DetailNotice(
            title = null,
            body = ocString(unavailable),
            retry = retry,
            modifier = modifier,
        )
    }
}

/** Logs a collection open of the given kind. */
fun logOpen(kind: String) = UiLog.i("OcCollections", "open kind=$kind")

/*
 * Composable factories that build an item-menu request for catalog stations, lite station
 * profiles, audiobook chapters and feed cells. Each one returns null when no menu provider is
 * present in composition. Station, show and book menus read the library controller to report
 * whether the item is already in its list. They pair that state with an ItemMember naming the
 * list, the record and the slug a toggle would use. Site links are built from slug paths, and
 * chapters get queue rows instead of a library row.
 */
package com.talsatix.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.talsatix.shared.catalog.CatalogStation
import com.talsatix.shared.catalog.bookPath
import com.talsatix.shared.catalog.podcastPath
import com.talsatix.shared.catalog.stationPath
import com.talsatix.shared.catalog.stationSlugPath
import com.talsatix.shared.library.entityRecordOf
import com.talsatix.shared.library.stationRecord
import com.talsatix.shared.library.stationRecordOf
import com.talsatix.shared.nav.siteUrl
import com.talsatix.shared.player.ItemActionId
import com.talsatix.shared.player.ItemKind
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.QueueWhere
import com.talsatix.shared.store.LibraryList
import com.talsatix.shared.store.RecordKind

// =============================================================================
// Factorías de item: cada una devuelve el request del menú del ítem, o null
// si no hay proveedor de menú o el ítem no tiene menú.
// =============================================================================

/** Menú para una Station de catálogo. */
@Composable
fun stationMenu(
    station: CatalogStation,
    playable: PlayableItem?,
): ItemMenuRequest? {
    // The provider check comes first, so no library lookup or record building happens when nothing
    // can show the menu.
    if (LocalItemMenu.current == null) return null
    // This can be null; the safe call below then passes null as the membership state rather than
    // false.
    val library = LocalLibraryController.current
    return itemMenuRequest(
        ItemKind.STATION,
        playable,
        station.name,
        siteUrl(stationPath(station), null),
        library?.isMember(LibraryList.FAVOURITE_STATION, station.id),
        member = ItemMember(LibraryList.FAVOURITE_STATION, stationRecord(station), station.slug),
        artwork = station.logo,
    )
}

/** Menú desde el perfil lite de una station (id, slug, nombre y logo). */
@Composable
fun stationMenuLite(id: String, slug: String, name: String, logo: String?): ItemMenuRequest? {
    // This follows the same pattern as stationMenu, but there is no PlayableItem here, so playable
    // is passed as null.
    if (LocalItemMenu.current == null) return null
    val library = LocalLibraryController.current
    // The record is built from the four lite fields, and the same slug goes into both the record
    // and the member so the two stay equal.
    return itemMenuRequest(
        ItemKind.STATION,
        null,
        name,
        siteUrl(stationSlugPath(slug), null),
        library?.isMember(LibraryList.FAVOURITE_STATION, id),
        // member.slug === record.slug
        member = ItemMember(LibraryList.FAVOURITE_STATION, stationRecordOf(id, slug, name, logo), slug),
        artwork = logo,
    )
}

/** Chapter audiobook: sin fila de store, solo las filas de cola. Y nulo si
 *  el llamador no conecta colas. */
@Composable
fun chapterMenu(
    title: String,
    onQueue: ((QueueWhere) -> Unit)?,
    artwork: String? = null,
    subtitle: String? = null,
): ItemMenuRequest? {
    // A chapter menu only has queue rows, so with no onQueue callback there is nothing to offer.
    if (onQueue == null) return null
    if (LocalItemMenu.current == null) return null
    // The rows have empty labels. Each click lambda is remembered, keyed on onQueue, so it is only
    // recreated when the callback changes: PLAY_NEXT queues at NEXT and ADD_TO_QUEUE queues at
    // END.
    return itemMenuRequest(
        ItemKind.CHAPTER,
        null,
        title,
        extraRows = listOf(
            ItemExtraRow(ItemActionId.PLAY_NEXT, "", onClick = remember(onQueue) { { onQueue(QueueWhere.NEXT) } }),
            ItemExtraRow(ItemActionId.ADD_TO_QUEUE, "", onClick = remember(onQueue) { { onQueue(QueueWhere.END) } }),
        ),
        artwork = artwork,
        subtitle = subtitle,
    )
}

/**
 * Menú para una celda de feed según su kind; un slug vacío se trata como
 * ausente. `null` = el kind no tiene menú. `extraRows` = verbos por ítem
 * que solo conocen los callers (p.ej. «Descargar»).
 */
@Composable
fun entityMenu(
    kind: RecordKind,
    id: String,
    slug: String?,
    title: String,
    artwork: String?,
    subtitle: String? = null,
    playable: PlayableItem? = null,
    extraRows: List<ItemExtraRow> = emptyList(),
): ItemMenuRequest? {
    if (LocalItemMenu.current == null) return null
    val library = LocalLibraryController.current
    // For example, a slug of "" becomes null, so no site URL is built and the member slug is null,
    // while the records still receive "" through ?: "".
    val safeSlug = slug?.takeIf(String::isNotEmpty)
    // Any RecordKind not listed here falls to else and yields null, meaning no menu.
    return when (kind) {
        // Stations are checked against FAVOURITE_STATION by id, and the station record is built
        // from the feed title and artwork.
        RecordKind.STATION -> itemMenuRequest(
            ItemKind.STATION,
            playable,
            title,
            safeSlug?.let { siteUrl(stationSlugPath(it), null) },
            library?.isMember(LibraryList.FAVOURITE_STATION, id),
            member = ItemMember(LibraryList.FAVOURITE_STATION, stationRecordOf(id, safeSlug ?: "", title, artwork), safeSlug),
            extraRows = extraRows,
            artwork = artwork,
            subtitle = subtitle,
        )
        // Shows use the SUBSCRIPTION list and pass membership as the named following argument, not
        // positionally as the station and book branches do.
        RecordKind.SHOW -> itemMenuRequest(
            ItemKind.SHOW,
            playable,
            title,
            safeSlug?.let { siteUrl(podcastPath(it), null) },
            following = library?.isMember(LibraryList.SUBSCRIPTION, id),
            member = ItemMember(LibraryList.SUBSCRIPTION, entityRecordOf(kind, id, safeSlug ?: "", title, subtitle, artwork), safeSlug),
            extraRows = extraRows,
            artwork = artwork,
            subtitle = subtitle,
        )
        // Books check FAVOURITE_BOOK and link through the book path, with the record built the
        // same way as for shows.
        RecordKind.BOOK -> itemMenuRequest(
            ItemKind.BOOK,
            playable,
            title,
            safeSlug?.let { siteUrl(bookPath(it), null) },
            library?.isMember(LibraryList.FAVOURITE_BOOK, id),
            member = ItemMember(LibraryList.FAVOURITE_BOOK, entityRecordOf(kind, id, safeSlug ?: "", title, subtitle, artwork), safeSlug),
            extraRows = extraRows,
            artwork = artwork,
            subtitle = subtitle,
        )
        // Episodes and chapters get no link, membership or member, only the caller's extraRows,
        // and each maps to the matching ItemKind.
        RecordKind.EPISODE, RecordKind.CHAPTER -> itemMenuRequest(
            if (kind == RecordKind.EPISODE) ItemKind.EPISODE else ItemKind.CHAPTER,
            playable,
            title,
            extraRows = extraRows,
            artwork = artwork,
            subtitle = subtitle,
        )
        else -> null
    }
}

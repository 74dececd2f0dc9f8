/*
 * Renders an artist detail page driven by an ArtistController. While composed, the controller is
 * opened for the current slug and song, told about reachability changes, and asked to re-check
 * focus and live stations whenever its ui value changes. Until a page exists, only a skeleton or
 * notice is shown. After that, a lazy list shows hero, facts, live stations, the focused song, the
 * remaining songs, the bio and a site link. The set of expanded song slugs is saveable state
 * shared by every song card.
 */
package com.talsatix.app.music

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import com.talsatix.app.detail.DetailState
import com.talsatix.app.home.SectionHeading
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.ui.DetailNotice
import com.talsatix.app.ui.DetailSkeleton
import com.talsatix.app.ui.ExpandableText
import com.talsatix.app.ui.MoreOnSite
import com.talsatix.app.ui.PublishTitle
import com.talsatix.shared.catalog.artistPath
import com.talsatix.shared.music.focusIndex
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.sync.Reachability
import com.talsatix.ui.platform.LocalSiteOpener
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/**
 * An artist's page: hero, facts, live stations, the songs with a deep-linked
 * one focused first, the bio and a link to the site.
 */
@Composable
fun ArtistScreen(
    controller: ArtistController,
    slug: String,
    song: String?,
    reachability: Reachability,
    onScreen: (Screen) -> Unit,
    modifier: Modifier = Modifier,
) {
    val site = LocalSiteOpener.current
    // When any key changes, Compose disposes the old effect first, so the previous open is closed
    // before the new slug and song are opened.
    DisposableEffect(controller, slug, song) { controller.open(slug, song); onDispose { controller.close() } }
    LaunchedEffect(reachability) { controller.onReachability(reachability) }
    val ui = controller.ui
    // The key is the ui value, so focus and live checks run again only when controller.ui returns
    // something unequal to the previous value.
    LaunchedEffect(ui) { controller.checkFocus(); controller.checkLive() }

    // Slugs of expanded songs; a deep-linked song starts expanded and the
    // set is restored across recreation.
    var expanded by rememberSaveable(slug, song) { mutableStateOf(listOfNotNull(song)) }
    // Reassigning a new list, not mutating one, lets Compose see the change and persist it. For
    // example, with expanded = ["a"], toggle("a") gives [] and toggle("b") gives ["a", "b"].
    fun toggle(target: String) {
        expanded =
            if (target in expanded) expanded - target else expanded + target
    }

    val page = ui.value
    PublishTitle(page?.artist?.name)
    // The title is published before this check, so it is cleared with a null name while no page
    // exists. Returning here keeps everything below from reading a null page.
    if (page == null) { ArtistNotice(ui.state, controller::retry, modifier); return }

    val artist = page.artist
    val focus = focusIndex(page, song).let(page.songs::getOrNull)

    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(vertical = OcDimens.screenPadding),
        verticalArrangement = Arrangement.spacedBy(OcDimens.gap),
    ) {
        item(key = "hero", contentType = "hero") { ArtistHero(artist) }
        item(key = "facts", contentType = "facts") { ArtistFacts(artist) }

        // Live stations sit between the facts and the songs; none renders nothing.
        val liveStations = controller.liveStations
        if (liveStations.isNotEmpty()) {
            item(key = "live", contentType = "live") {
                PlayingNowSection(liveStations, onTap = controller::liveTapped, onScreen = onScreen)
            }
        }

        // The focused song leads the list; an index outside the songs leaves no focus.
        focus?.let { s ->
            item(key = "focus:${s.slug}", contentType = "song") {
                SongCard(s, s.slug in expanded, onToggle = { toggle(s.slug) }, onScreen)
            }
        }
        // Dropping the focused song keeps it from showing twice. With no focus, no slug matches,
        // so every song stays in the catalog.
        val catalog = page.songs.filterNot { it.slug == focus?.slug }
        if (catalog.isNotEmpty()) {
            item(key = "songs", contentType = "heading") {
                SectionHeading(ocString(OcStr.artist_top_songs))
            }
            // The "song:" prefix keeps these keys distinct from the "focus:" key of the lead card.
            items(count = catalog.size, key = { "song:${catalog[it].slug}" }, contentType = { "song" }) { i ->
                val s = catalog[i]
                SongCard(s, s.slug in expanded, onToggle = { toggle(s.slug) }, onScreen)
            }
        }

        // The about section appears only for a non-null bio; an empty bio still gets a heading.
        artist.bio?.let { bio ->
            item(key = "about", contentType = "about") {
                Column(verticalArrangement = Arrangement.spacedBy(OcDimens.smallGap)) {
                    SectionHeading(ocString(OcStr.artist_about))
                    ExpandableText(
                        text = bio,
                        lines = ARTIST_BIO_COLLAPSED_LINES,
                        more = ocString(OcStr.show_read_more),
                        less = ocString(OcStr.show_show_less),
                    )
                }
            }
        }
        item(key = "site", contentType = "site") {
            // MoreOnSite hands back a relative path, which the site opener from the composition
            // local then opens.
            MoreOnSite(artistPath(artist.slug)) { rel -> site.open(rel) }
        }
    }
}

@Composable
private fun ArtistNotice(state: DetailState, retry: () -> Unit, modifier: Modifier) = when (state) {
    // A state of OK without a page still shows the skeleton, the same as LOADING.
    DetailState.LOADING, DetailState.OK -> DetailSkeleton(modifier)
    // Not found offers no retry; every other state does, and only OFFLINE gets its own message.
    DetailState.NOT_FOUND -> DetailNotice(null, ocString(OcStr.artist_not_found), null, modifier)
    else -> DetailNotice(
        null,
        ocString(if (state == DetailState.OFFLINE) OcStr.artist_offline else OcStr.artist_unavailable),
        retry,
        modifier,
    )
}

/**
 * Number of bio lines shown before the read-more toggle expands it.
 */
private const val ARTIST_BIO_COLLAPSED_LINES = 6

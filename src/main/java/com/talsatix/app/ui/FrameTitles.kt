package com.talsatix.app.ui

import androidx.compose.runtime.Composable
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.nav.Tab
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

// One Screen→label mapping feeds every label the shell paints above a surface:
// the top bar, the page title, the rail. The drawn title and any other label
// read one mapping, not two.
//
// On top of it sits the partition publishesName / shownTitle: some kinds show
// the name they publish, the rest show their structural label.

private const val BRAND = "Brightwave"

// A screen without a label of its own falls back to the brand.
@Composable
fun screenLabel(screen: Screen): String = titleOf(screen)?.let { ocString(it) } ?: BRAND

/**
 * The when has no else, so a new Screen kind won't compile until it gets a label here. A null
 * label comes only from an unknown page path: "/help/faq?x=1" keys on "help", while "/pricing"
 * gives null and screenLabel shows the brand.
 */
fun titleOf(screen: Screen): OcStr? =
    when (screen) {
        is Screen.Root -> tabLabel(screen.tab)
        Screen.Notifications -> OcStr.top_bar_notifications
        Screen.Create -> OcStr.create_title
        Screen.Devices -> OcStr.account_your_devices
        Screen.Preferences -> OcStr.you_settings
        Screen.Account -> OcStr.acct_title
        Screen.Surf -> OcStr.home_surf_play
        Screen.Radio -> OcStr.search_tile_radio
        Screen.Nearby -> OcStr.nearby_list_title
        // The genre list and a single genre share one label; only the single genre publishes its
        // own name.
        Screen.Genres, is Screen.Genre -> OcStr.search_tile_genres
        Screen.Locations -> OcStr.search_tile_locations
        // Show, Episode and Network share the podcast hub's label; all three publish a name, so
        // shownTitle weighs their published title against this label.
        Screen.PodcastHub, is Screen.Show, is Screen.Episode, is Screen.Network ->
            OcStr.search_tile_podcasts
        is Screen.Transcript -> OcStr.transcript_title
        Screen.AudiobookHub, is Screen.Book -> OcStr.search_tile_audiobooks
        is Screen.Results, is Screen.Country -> tabLabel(Tab.SEARCH)
        is Screen.Artist -> OcStr.nav_artist
        Screen.Charts -> OcStr.charts_breadcrumb
        Screen.RadioGuide -> OcStr.footer_radio_guide
        Screen.Collections, is Screen.Collection -> OcStr.search_tile_collections
        is Screen.Clip -> OcStr.clip_eyebrow
        is Screen.Page -> pageLabelOf(screen.path)
        is Screen.PlayStation, Screen.UpNext -> OcStr.search_tile_radio
    }

// The kinds whose own published title names them.
fun publishesName(screen: Screen): Boolean =
    when (screen) {
        is Screen.Show, is Screen.Episode, is Screen.Network, is Screen.Book,
        is Screen.Artist, is Screen.Collection, is Screen.Genre, is Screen.Clip,
        is Screen.Page -> true
        else -> false
    }

// The whole partition, one decision both the title writer and its test read.
@Composable
fun shownTitle(screen: Screen, published: String?): ShownTitle =
    when (screen) {
        // A country names itself.
        is Screen.Country -> ShownTitle(TitleSource.NAME, screen.name)
        // A search names the QUERY the user typed.
        is Screen.Results -> ShownTitle(TitleSource.NAME, screen.query)
        // A kind that publishes a name weighs the published one against its
        // label; every other kind shows its label as its name.
        else ->
            if (publishesName(screen)) titleSource(published, screenLabel(screen))
            else ShownTitle(TitleSource.NAME, screenLabel(screen))
    }

// One /page path → its label, keyed by the first path segment; unknown pages
// have none.
private fun pageLabelOf(path: String): OcStr? =
    when (path.removePrefix("/").substringBefore('/').substringBefore('#').substringBefore('?')) {
        "about" -> OcStr.footer_about
        "help" -> OcStr.you_help
        "privacy" -> OcStr.footer_privacy
        "terms" -> OcStr.footer_terms
        "contact" -> OcStr.footer_contact
        "copyright" -> OcStr.footer_copyright
        "radio-guide" -> OcStr.footer_radio_guide
        "blog" -> OcStr.nav_blog
        "community" -> OcStr.nav_community
        else -> null
    }

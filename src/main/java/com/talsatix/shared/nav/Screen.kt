/*
 * The app's navigation targets: every screen the frame routes, the tabs it roots them in, and
 * the site sections a hosted page can jump to.
 */
package com.talsatix.shared.nav

import com.talsatix.shared.search.SearchTab
import com.talsatix.shared.station.StationHint

/** The frame's tabs; [phoneTabs] are the ones the tab bar and rail show. */
enum class Tab { WAVES, SEARCH, LIBRARY, YOU, RADIO, PODCASTS }

/** The tabs of the bottom bar and the rail, in order (a "More" cell follows them). */
val phoneTabs: List<Tab> = listOf(Tab.WAVES, Tab.SEARCH, Tab.LIBRARY, Tab.YOU)

/** One navigation target. Objects are screens without arguments. */
sealed interface Screen {
    /** A tab's root screen. */
    data class Root(val tab: Tab) : Screen

    /** Search results for [query] in the search [tab]. */
    data class Results(val query: String, val tab: SearchTab) : Screen
    data class Book(val slug: String) : Screen
    data class Genre(val slug: String) : Screen
    data class Country(val id: String, val name: String) : Screen
    data class Network(val slug: String) : Screen
    data class Show(val slug: String) : Screen
    data class Episode(val podcastSlug: String, val episodeSlug: String) : Screen
    data class Transcript(val podcastSlug: String, val episodeSlug: String) : Screen

    /** An artist page, optionally opened on one [song]. */
    data class Artist(val slug: String, val song: String? = null) : Screen
    data class Collection(val slug: String) : Screen
    data class Clip(val code: String) : Screen

    /** A site page shown in the app, by its site path (e.g. "/help"). */
    data class Page(val path: String) : Screen

    /** Starts a station rather than opening a screen; [hint] shows it while it loads. */
    data class PlayStation(val slug: String, val hint: StationHint? = null) : Screen

    /** Opens the queue sheet rather than a screen. */
    data object UpNext : Screen
    data object Notifications : Screen
    data object Create : Screen
    data object Devices : Screen
    data object Preferences : Screen
    data object Account : Screen
    data object Surf : Screen
    data object Radio : Screen
    data object Nearby : Screen
    data object Genres : Screen
    data object Locations : Screen
    data object PodcastHub : Screen
    data object AudiobookHub : Screen
    data object Charts : Screen
    data object RadioGuide : Screen
    data object Collections : Screen
}

/** A site section a hosted page jumps to: the root of its [tab]. */
sealed class SiteSection(val tab: Tab) {
    data object Home : SiteSection(Tab.WAVES)
    data object Search : SiteSection(Tab.SEARCH)
    data object Library : SiteSection(Tab.LIBRARY)
    data object You : SiteSection(Tab.YOU)
    data object Radio : SiteSection(Tab.RADIO)
    data object Podcasts : SiteSection(Tab.PODCASTS)
}

/** The log name of [screen]'s kind, e.g. "PODCAST_HUB"; no arguments, so no slugs reach logs. */
fun kindOf(screen: Screen): String =
    screen::class.simpleName.orEmpty().replace(Regex("(?<=[a-z])(?=[A-Z])"), "_").uppercase()

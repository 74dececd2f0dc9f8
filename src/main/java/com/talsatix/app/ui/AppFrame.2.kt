package com.talsatix.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.talsatix.app.account.PreferencesScreen
import com.talsatix.app.book.BookScreen
import com.talsatix.app.book.bookFavourite
import com.talsatix.app.browse.AudiobookHubScreen
import com.talsatix.app.browse.CountryScreen
import com.talsatix.app.browse.GenreScreen
import com.talsatix.app.browse.GenresScreen
import com.talsatix.app.browse.LocationsScreen
import com.talsatix.app.browse.NearbyScreen
import com.talsatix.app.browse.NetworkScreen
import com.talsatix.app.browse.PodcastHubScreen
import com.talsatix.app.browse.RadioScreen
import com.talsatix.app.collections.CollectionScreen
import com.talsatix.app.collections.CollectionsScreen
import com.talsatix.app.home.CatalogController
import com.talsatix.app.home.HomeScreen
import com.talsatix.app.music.ArtistScreen
import com.talsatix.app.music.ChartsScreen
import com.talsatix.app.radioguide.RadioGuideScreen
import com.talsatix.app.search.ResultsScreen
import com.talsatix.app.search.SearchScreen
import com.talsatix.app.show.EpisodeScreen
import com.talsatix.app.show.ShowScreen
import com.talsatix.app.show.StoreEpisodeProgress
import com.talsatix.app.store.LibraryController
import com.talsatix.app.transcript.TranscriptScreen
import com.talsatix.shared.auth.SessionState
import com.talsatix.shared.catalog.firstName
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.nav.SiteSection
import com.talsatix.shared.nav.Tab
import com.talsatix.shared.search.SearchTab
import com.talsatix.shared.sync.ConnectionState
import com.talsatix.ui.auth.AuthUi
import com.talsatix.ui.playback.LocalPlayback

// Picks and shows the screen for the current navigation entry.
@Composable
private fun ScreenContent(
    current: Screen,
    ui: AuthUi,
    actions: YouActions,
    connection: ConnectionState,
    library: LibraryController,
    catalog: CatalogController,
    app: AppGraph,
    searchFocus: Int,
    searchScope: SearchTab,
    onHubSearch: (SearchTab) -> Unit,
    onLibrary: () -> Unit,
    push: (Screen) -> Unit,
    modifier: Modifier,
    entryKey: String,
    pageBackEnabled: Boolean,
    onPop: () -> Unit,
    onSection: (SiteSection) -> Unit,
) {
    // Platform and reachability are read once per recomposition, so every branch gets the same
    // values.
    val platform = app.platform
    val reach = connection.reachability
    // Surf is only pushed from Waves; it is not matched as a screen here.
    when {
        // Branches are tried top to bottom and the first match wins. A screen matched here never
        // reaches the platform host check below, even if the host also claims it, so specific
        // branches must stay above that fallback. The greeting name is null whenever the session
        // is not SignedIn.
        current is Screen.Root && current.tab == Tab.WAVES -> HomeScreen(
            catalog, firstName((ui.session as? SessionState.SignedIn)?.account?.displayName),
            reach, { push(Screen.Surf) },
            { platform.openTune("HOME", catalog.currentWave, catalog.currentMedia) }, modifier,
            push = push,
            openLibrary = onLibrary,
            // Lets the artist page be fetched ahead of opening it.
            prefetchArtist = remember(app.artist) { app.artist::prefetch },
        )
        current is Screen.Root && current.tab == Tab.RADIO -> RadioScreen(
            app.browse, reach, push, { onHubSearch(SearchTab.RADIO) }, modifier,
        )
        current is Screen.Root && current.tab == Tab.PODCASTS -> PodcastHubScreen(
            app.browse, reach, push, { onHubSearch(SearchTab.PODCAST) }, modifier, app.latest,
        )
        // Keyed on app, the skip settings wrapper is built once per graph rather than on every
        // recomposition, and is rebuilt only when app changes.
        current is Screen.Root && current.tab == Tab.YOU -> YouScreen(
            ui, actions, library, onLibrary, modifier, { push(Screen.Account) }, push,
            platform.autoCard(), app.autoUpNext, remember(app) { ControllerSkipSettings(app.skip) },
            app.remote, app.stationCatalog,
        )
        // Library tab; `joinHost` supplies the join card for signed-out users.
        current is Screen.Root && current.tab == Tab.LIBRARY -> {
            // The playback local must be read here during composition, because the play callback
            // runs outside composition where a CompositionLocal cannot be read.
            val playback = LocalPlayback.current
            // The schedule is remembered without a key, so it is created once while this branch
            // stays composed and is not rebuilt if platform changes.
            LibraryScreen(
                library, app.latest, app.saved, app.jumpBack, remember { platform.schedule() }, push,
                { item -> playback.play(item) }, actions.signIn, modifier,
                joinHost = joinHost(ui, actions),
            )
        }
        // Search tab — submitting a query pushes results for the current search scope.
        current is Screen.Root && current.tab == Tab.SEARCH -> SearchScreen(
            app.search, searchFocus, { q -> push(searchScope.resultsFor(q)) }, push,
            modifier, searchScope,
        )
        // Search results for the entry's query and tab; opened rows are reported
        // back to the search controller.
        current is Screen.Results -> ResultsScreen(
            app.search.resultsFor(current.query, current.tab),
            remember(app.search) { app.search::opened }, push, modifier,
        )
        current == Screen.Nearby -> NearbyScreen(
            app.nearby, reach, push, modifier,
        )
        // The pushed Radio entry shows the same screen as the Radio tab, with its search going to
        // the radio scope.
        current == Screen.Radio -> RadioScreen(
            app.browse, reach, push, { onHubSearch(SearchTab.RADIO) }, modifier,
        )
        // Podcasts landing (the same hub as the Podcasts tab).
        current == Screen.PodcastHub -> PodcastHubScreen(
            app.browse, reach, push, { onHubSearch(SearchTab.PODCAST) }, modifier, app.latest,
        )
        // Audiobooks landing; its search opens the unified search tab.
        current == Screen.AudiobookHub -> AudiobookHubScreen(
            app.browse, reach, push, { onHubSearch(SearchTab.ALL) }, modifier,
        )
        // Favourite handling is rebuilt only when app.library changes.
        current is Screen.Book -> BookScreen(
            app.book, remember(app.library) { bookFavourite(app.library) },
            current.slug, reach, modifier,
        )
        current == Screen.Genres -> GenresScreen(
            app.browse, reach, push, modifier,
        )
        current is Screen.Genre -> GenreScreen(
            app.browse, current.slug, reach, push, modifier,
        )
        current == Screen.Locations -> LocationsScreen(
            app.browse, reach, push, modifier,
        )
        current is Screen.Country -> CountryScreen(
            app.browse, current.id, current.name, reach, push, modifier,
        )
        current is Screen.Network -> NetworkScreen(
            app.browse, current.slug, reach, push, modifier,
        )
        // The trailing lambda draws each episode's play button. It is given this Show entry
        // together with the episode and its modifier.
        current is Screen.Show -> ShowScreen(
            app.show, app.library, current.slug, reach, push, modifier,
            saved = app.saved,
        ) { ep, m ->
            EpisodePlayButton(app, current, ep, reach, push, platform, m)
        }
        // Each remembered method reference keeps the same function instance across recompositions
        // and is replaced only when its key (app or app.links) changes. The progress store is
        // likewise one instance per graph.
        current is Screen.Episode -> EpisodeScreen(
            app.episode, current.podcastSlug, current.episodeSlug, reach, push,
            app.saved, app.jumpBack, app.transcripts,
            remember(app) { StoreEpisodeProgress(app.store, app::playbackAccount) },
            app.storeExecutor, app.uiExecutor, remember { platform.schedule() }, modifier,
            remember(app.links) { app.links::startFor }, remember(app.links) { app.links::used },
        )
        // Transcript page for one episode.
        current is Screen.Transcript -> TranscriptScreen(
            app.transcripts, current.podcastSlug, current.episodeSlug, modifier,
        )
        current is Screen.Artist -> ArtistScreen(
            app.artist, current.slug, current.song, reach, push, modifier,
        )
        current == Screen.Charts -> ChartsScreen(app.charts, reach, push, modifier)
        current == Screen.RadioGuide -> RadioGuideScreen(app.radioGuide, reach, modifier)
        current == Screen.Collections -> CollectionsScreen(app.collectionsHub, reach, push, modifier)
        current is Screen.Collection -> CollectionScreen(
            app.collection, current.slug, reach, push, modifier,
        )
        // The trailing lambda opens the system settings page.
        current == Screen.Preferences -> PreferencesScreen(
            app.preferences, reach, modifier,
        ) {
            open(platform.launchSystemSettings)
        }
        // Screens the platform host implements itself.
        platform.hosts(current) -> platform.Hosted(
            current,
            HostedArgs(
                ui = ui, actions = actions, reach = reach, push = push,
                back = onPop, jump = onSection, entryKey = entryKey,
                backEnabled = pageBackEnabled,
            ),
            modifier = modifier,
        )
        // Screens nothing implements show a muted label.
        else -> PlaceholderScreen(screenLabel(current), modifier)
    }
}

/*
 * Renders one podcast show page from the state held by ShowController, and opens and closes the
 * controller as the slug changes. The composable builds a ShowActions bundle of callbacks that
 * wires the controller to playback, library membership, saving, downloads, sharing and the site
 * opener. Episode rows are narrowed by a state or download filter, then by a saved-only toggle,
 * and laid out section by section in a LazyColumn. When an episodeDetail slot is given and the
 * width allows, the list sits beside a detail pane, and tapping an episode selects it there
 * instead of pushing a route.
 */
package com.talsatix.app.show

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.talsatix.app.library.SavedController
import com.talsatix.app.store.LibraryController
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.ui.DetailNotice
import com.talsatix.app.ui.DetailSkeleton
import com.talsatix.app.ui.LocalCanOpen
import com.talsatix.app.ui.LocalDetailSlots
import com.talsatix.app.ui.MemberControl
import com.talsatix.app.ui.MoreOnSite
import com.talsatix.app.ui.PublishBarAction
import com.talsatix.app.ui.PublishTitle
import com.talsatix.shared.catalog.CatalogEpisode
import com.talsatix.shared.catalog.episodePath
import com.talsatix.shared.catalog.podcastPath
import com.talsatix.shared.layout.listDetail
import com.talsatix.shared.library.showRecord
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.nav.siteUrl
import com.talsatix.shared.player.PlayableKind
import com.talsatix.shared.player.playableId
import com.talsatix.shared.show.EpisodeState
import com.talsatix.shared.show.ShowFilter
import com.talsatix.shared.show.ShowListRow
import com.talsatix.shared.show.ShowSection
import com.talsatix.shared.show.ShowSort
import com.talsatix.shared.show.filterRows
import com.talsatix.shared.show.passesFilter
import com.talsatix.shared.store.LibraryList
import com.talsatix.shared.sync.Reachability
import com.talsatix.ui.icons.OcIcon
import com.talsatix.ui.platform.LocalOcLifecycle
import com.talsatix.ui.platform.LocalSiteOpener
import com.talsatix.ui.playback.LocalPlayback
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

import kotlinx.coroutines.delay

/** How often per-episode state is refreshed while an episode is playing. */
private const val STATE_REFRESH_MS = 15_000L

/**
 * Playback ids that begin with this prefix count as podcast episodes, which starts the periodic
 * state refresh below.
 */
private val EPISODE_PREFIX = PlayableKind.PODCAST_EPISODE.wire + ":"

@Composable
fun ShowScreen(
    controller: ShowController,
    library: LibraryController?,
    slug: String,
    reachability: Reachability,
    push: (Screen) -> Unit,
    modifier: Modifier = Modifier,
    saved: SavedController? = null,
    /** When non-null and the layout is wide, episode activation shows the
     * episode in a side pane instead of pushing a route. */
    episodeDetail: (@Composable (String, Modifier) -> Unit)? = null,
) {
    val playback = LocalPlayback.current
    val slots = LocalDetailSlots.current
    val site = LocalSiteOpener.current
    val canOpenScreen = LocalCanOpen.current

    // Keyed on controller and slug, so a slug change closes the old show before opening the new
    // one, and leaving composition always closes it.
    DisposableEffect(controller, slug) {
        controller.open(slug)
        onDispose { controller.close() }
    }
    LaunchedEffect(reachability) { controller.onReachability(reachability) }
    LaunchedEffect(saved) { saved?.load() }

    val ui = controller.ui

    // Whether the list is currently laid out beside a detail pane.
    val wideState = remember { mutableStateOf(false) }
    // The episode slug picked for the detail pane.
    var selected by androidx.compose.runtime.saveable.rememberSaveable(slug) {
        // Saved per slug, so a selection does not carry over to another show.
        mutableStateOf<String?>(null)
    }

    // Private `pf-` feeds hide following, sharing and the site link.
    val showId = ui.page?.show?.podcast?.id
    // Read from the slug rather than the loaded page, so the private rules apply even before the
    // page arrives.
    val isPrivate = slug.startsWith("pf-")
    // False while the page, its id or the library is missing, so the member toggle starts from
    // unfollowed.
    val memberOn = showId != null && library?.isMember(LibraryList.SUBSCRIPTION, showId) == true

    // The lambdas read wideState.value when they are invoked, so the bundle can switch between
    // pane and route without being rebuilt on a width change. memberOn and isPrivate are keys, so
    // the member toggle never sends a stale opposite value.
    val actions = remember(controller, library, slots, site, canOpenScreen, playback, push, showId, memberOn, saved, isPrivate) {
        // Null when no SavedController is given, which also hides the saved-only chip in the
        // filter row.
        val toggleSaved: ((CatalogEpisode) -> Unit)? = saved?.let { sv ->
            { e: CatalogEpisode ->
                val item = controller.queueItem(e)
                // Episodes that the controller cannot turn into a queue item are ignored silently.
                if (item != null) sv.toggleSaved(item, controller.ui.page?.show?.podcast?.title)
            }
        }
        // Null for private feeds or when the share slot is absent; otherwise it sends the episode
        // title with the site URL built from the show slug and episode slug.
        val share: ((CatalogEpisode) -> Unit)? = if (isPrivate) null else slots.share?.let { send ->
            { e: CatalogEpisode -> send(e.title, siteUrl(episodePath(slug, e.slug), null)) }
        }
        // Following flips to !memberOn in the library and reports the same new value to
        // slots.onFollow, so both stay in step.
        val member = if (library != null && !isPrivate) {
            ui.page?.show?.podcast?.let { pc ->
                MemberControl(memberOn) {
                    library.toggle(LibraryList.SUBSCRIPTION, showRecord(pc), pc.slug, !memberOn)
                    slots.onFollow(pc.id, pc.slug, !memberOn)
                }
            }
        } else null
        // For the can-open check, wide layout counts as openable without consulting canOpenScreen,
        // because the episode goes into the pane rather than onto a route.
        ShowActions(
            {
                // Only the first returned item is played, and nothing happens when the list is
                // empty or there is no playback.
                controller.playHero { items, _ ->
                    val hit = items.firstOrNull()
                    if (hit != null) playback?.playNow(hit)
                }
            },
            { ep -> controller.play(ShowPlayFrom.LIST, ep) { items, _ ->
                    val hit = items.firstOrNull()
                    if (hit != null) playback?.playNow(hit)
                } },
            // Wide → show in the detail pane; otherwise push the episode route.
            { ep -> if (wideState.value) selected = ep.slug else controller.openEpisode(ep, push) },
            { ep, where ->
                controller.queueItem(ep)?.let { item ->
                    playback?.enqueue(item, where) { result -> slots.enqueued(result, where) }
                }
            },
            { ep -> controller.canOpen(ep) && (wideState.value || canOpenScreen(Screen.Episode(slug, ep.slug))) },
            { url -> site.openUrl(url) },
            { path -> site.open(path) },
            controller::loadMore,
            controller::setSort,
            controller::retry,
            member,
            { ep -> controller.queueItem(ep)?.id },
            { ep -> controller.queueItem(ep) },
            controller::markPlayed,
            { ep -> slots.downloads?.let { dl -> controller.queueItem(ep)?.let(dl::toggle) } },
            toggleSaved = toggleSaved,
            isSaved = { ep -> controller.queueItem(ep)?.let { saved?.ui?.isSaved(it.id) == true } ?: false },
            shareEpisode = share,
        )
    }
    // The page is read again here, after the actions, so the early return below does not skip
    // building them.
    val page = ui.page
    val listState = rememberLazyListState()

    PublishTitle(page?.show?.podcast?.title)

    // With no page yet, a skeleton or a notice replaces the whole screen. Filter state and the
    // list are only set up once a page exists.
    if (page == null) {
        when (ui.state) {
            // OK with a null page still shows the skeleton, the same as LOADING.
            ShowState.LOADING, ShowState.OK -> DetailSkeleton(modifier)
            ShowState.NOT_FOUND -> DetailNotice(null, ocString(OcStr.show_not_found), null, modifier)
            else -> {
                // Every other state offers retry. OFFLINE gets its own message, and any remaining
                // state shows the unavailable text.
                val message = if (ui.state == ShowState.OFFLINE) OcStr.show_offline else OcStr.show_unavailable
                DetailNotice(null, ocString(message), controller::retry, modifier)
            }
        }
        return
    }

    var filter by rememberSaveable(slug) { mutableStateOf(ShowFilter.NONE) }
    var savedOnly by rememberSaveable(slug) { mutableStateOf(false) }
    // Unlike the filters, this flag is not keyed by slug.
    var settings by rememberSaveable { mutableStateOf(false) }

    // Download ids are in playable form, so each episode id is wrapped with the podcast-episode
    // kind before it is looked up.
    val downloadedIds = slots.downloads?.doneIds() ?: emptySet()
    val series = page.sort == ShowSort.SERIES
    val states = ui.states
    // Episodes with no known state count as unplayed; for example 5 episodes with 2 Played and 1
    // missing a state give 3.
    val unplayedCount = ui.episodes.count { states[it.id] != EpisodeState.Played }
    val rows = ui.rows
    // The filter is skipped for NONE, which leaves season headings and rows exactly as the
    // controller built them.
    val visible = remember(rows, states, filter, downloadedIds) {
        if (filter == ShowFilter.NONE) ui.rows
        else filterRows(ui.rows) { ep ->
            passesFilter(
                filter,
                states[ep.id],
                downloadedIds.contains(playableId(PlayableKind.PODCAST_EPISODE, ep.id)),
            )
        }
    }

    // Saved-only is applied after the state and download filter, so both must pass: a saved
    // episode hidden by the Played filter stays hidden.
    val listed = if (savedOnly) filterRows(visible) { ep -> actions.isSaved(ep) } else visible

    // Counts only episode rows that are actually shown, and missing states default to Unplayed, as
    // in the row rendering.
    val shown = listed.filterIsInstance<ShowListRow.Episode>().map {
        states[it.episode.id] ?: EpisodeState.Unplayed
    }
    val inProgress = shown.count { it is EpisodeState.InProgress }
    val played = shown.count { it == EpisodeState.Played }
    // Unplayed is derived rather than counted; for example 10 shown with 2 in progress and 3
    // played logs 5 unplayed.
    LaunchedEffect(shown.size, inProgress, played, filter) {
        controller.logRows(shown.size, shown.size - inProgress - played, inProgress, played, filter)
    }

    // While an episode of this kind is playing, keep per-episode state fresh.
    val playingId = playback?.playingId
    // Each change of playingId cancels the previous loop, refreshes once, and then polls every
    // STATE_REFRESH_MS only while the playing item is a podcast episode.
    LaunchedEffect(playingId) {
        controller.refreshStates()
        if (playingId?.startsWith(EPISODE_PREFIX) == true) {
            while (true) {
                delay(STATE_REFRESH_MS)
                controller.refreshStates()
            }
        }
    }
    val lifecycle = LocalOcLifecycle.current
    // Also refreshes when the app resumes, since progress may have changed in the background.
    lifecycle.OnResume(controller) { controller.refreshStates() }

    val showSettings = slots.showSettings
    // The settings action is offered only when the show id is known and a settings slot exists.
    PublishBarAction(
        showId != null && showSettings != null,
        OcIcon.settings,
        ocString(OcStr.show_page_settings),
        "show.settings",
    ) { settings = true }

    // The dismiss callback clears the flag, so the settings UI closes by leaving composition.
    if (settings && showId != null && showSettings != null) {
        showSettings(showId, page.show.podcast.slug, memberOn) { settings = false }
    }

    // Season headings are skipped, so this is the first visible episode, or null when none is
    // listed.
    val firstSlug = listed.firstNotNullOfOrNull { (it as? ShowListRow.Episode)?.episode?.slug }

    // `current` is the slug highlighted as shown in the detail pane; null without one.
    val list: @Composable (Modifier, Boolean, String?) -> Unit = { listModifier, wide, current ->
    LazyColumn(
        modifier = listModifier,
        state = listState,
        contentPadding = PaddingValues(bottom = OcDimens.screenPadding),
    ) {
        // Section order comes from the controller, and each section gets a stable key so the list
        // keeps its scroll position as sections appear.
        ui.sections.forEach { section ->
                when (section) {
                    ShowSection.HERO -> item(key = section.name, contentType = section.name) {
                        ShowHeader(
                            page, unplayedCount, actions.member, ui.playable != null && !wide,
                            actions, { push(Screen.Network(it)) }, isPrivate,
                        )
                    }
                    // Emits nothing; the play control lives in the hero, which hides it in wide
                    // layout.
                    ShowSection.PLAY -> Unit
                    ShowSection.ABOUT -> item(key = section.name, contentType = section.name) {
                        ShowAbout(page, actions)
                    }
                    ShowSection.EPISODES -> {
                        // With no episodes at all, an empty placeholder item stands in for the
                        // filter row. The items call below still runs, with whatever rows are
                        // listed.
                        if (ui.episodes.isEmpty()) {
                            item(key = "none", contentType = "none") {}
                        } else {
                            item(key = "filters", contentType = "filters") {
                                ShowFilterRow(
                                    page.sort, filter,
                                    actions.setSort, { filter = it },
                                    // The saved-only chip is offered only when saving is available.
                                    actions.toggleSaved?.let { savedOnly },
                                    wide,
                                    { savedOnly = it },
                                )
                            }
                            // Shown only when filtering emptied a non-empty episode list, and it
                            // resets both the filter and saved-only.
                            if (listed.isEmpty()) {
                                item(key = "nomatch", contentType = "nomatch") {
                                    NoMatch { filter = ShowFilter.NONE; savedOnly = false }
                                }
                            }
                        }
                        // Keys are prefixed so that an episode id and a season head's beforeId can
                        // never collide. Any row that is not an Episode is cast to SeasonHead.
                        items(
                            count = listed.size,
                            key = { i ->
                                val r = listed[i]
                                if (r is ShowListRow.Episode) "e:" + r.episode.id
                                else "s:" + (r as ShowListRow.SeasonHead).beforeId
                            },
                            contentType = { i -> if (listed[i] is ShowListRow.Episode) "episode" else "season" },
                        ) { i ->
                            when (val r = listed[i]) {
                                is ShowListRow.Episode -> {
                                    // Highlighting happens only in wide layout, where current
                                    // names the episode in the pane.
                                    val isSelected = wide && r.episode.slug == current
                                    Box(
                                        if (isSelected) Modifier.background(MaterialTheme.colorScheme.surfaceVariant) else Modifier,
                                    ) { EpisodeRow(
                                        r.episode, states[r.episode.id] ?: EpisodeState.Unplayed,
                                        series, actions,
                                    ) }
                                }
                                is ShowListRow.SeasonHead -> SeasonHeading(r.season)
                            }
                        }
                    }
                    ShowSection.MORE_BUTTON -> item(key = section.name, contentType = section.name) {
                        ShowMore(ui.more, actions)
                    }
                    // Private feeds omit the site link, matching the hidden share and follow
                    // controls.
                    ShowSection.SITE -> if (!isPrivate) {
                        item(key = section.name, contentType = section.name) {
                            MoreOnSite(podcastPath(page.show.podcast.slug), actions.openSite)
                        }
                    }
                }
            }
    }
    }

    // Without a detail slot the layout is never wide, so activating an episode always pushes the
    // episode route.
    if (episodeDetail == null) {
        wideState.value = false
        list(modifier.fillMaxSize(), false, null)
    } else {
        BoxWithConstraints(modifier.fillMaxSize()) {
            // wideState is written during composition, so the action lambdas see the current
            // layout when the next tap arrives.
            val wide = listDetail(maxWidth)
            wideState.value = wide
            if (wide) {
                // Keep the picked episode while it is still listed, else fall back to the first one.
                val current = selected?.takeIf { s ->
                    listed.any { it is ShowListRow.Episode && it.episode.slug == s }
                } ?: firstSlug
                Row(Modifier.fillMaxSize()) {
                    // The list has a fixed 400dp width and a 1dp divider follows it. The pane
                    // takes the remaining width, centered at the top and capped at 640dp.
                    list(Modifier.width(400.dp).fillMaxHeight(), true, current)
                    Box(
                        Modifier.width(1.dp).fillMaxHeight().background(MaterialTheme.colorScheme.outlineVariant),
                    )
                    // When the filters leave no episodes, current is null and the pane area stays
                    // empty.
                    if (current != null) {
                        Box(Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.TopCenter) {
                            episodeDetail(current, Modifier.widthIn(max = 640.dp).fillMaxHeight())
                        }
                    }
                }
            } else {
                list(Modifier.fillMaxSize(), false, null)
            }
        }
    }
}

/*
 * Declares the contract for the app's dependency graph, which screens read controllers, stores and
 * executors from instead of constructing them. Most members are abstract and must be supplied by
 * an implementation. Only stationCatalog, create and autoUpNext carry getters that return null, so
 * an implementation may omit just those. Small helpers in the same package, such as
 * playbackAccountOf, read through this interface.
 */
package com.talsatix.app.ui

import com.talsatix.app.account.PreferencesController
import com.talsatix.app.book.BookController
import com.talsatix.app.browse.BrowseController
import com.talsatix.app.catalog.StationCatalogController
import com.talsatix.app.create.CreateController
import com.talsatix.app.detail.DetailRead
import com.talsatix.app.library.LatestController
import com.talsatix.app.library.SavedController
import com.talsatix.app.link.LinkInbox
import com.talsatix.app.music.ArtistController
import com.talsatix.app.music.ChartsController
import com.talsatix.app.nearby.NearbyController
import com.talsatix.app.playback.AutoUpNextController
import com.talsatix.app.playback.RemoteController
import com.talsatix.app.playback.SkipController
import com.talsatix.app.playback.SleepController
import com.talsatix.app.playback.SoundController
import com.talsatix.app.player.JumpBack
import com.talsatix.app.player.NowInfo
import com.talsatix.app.radioguide.RadioGuideController
import com.talsatix.app.rating.SongRatingController
import com.talsatix.app.search.SearchController
import com.talsatix.app.show.EpisodeController
import com.talsatix.app.show.ShowController
import com.talsatix.app.station.StationOpener
import com.talsatix.app.store.LibraryController
import com.talsatix.app.transcript.TranscriptController
import com.talsatix.shared.clip.ClipPage
import com.talsatix.shared.collections.CollectionPage
import com.talsatix.shared.collections.CollectionsHub
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.LocalStore
import java.util.concurrent.Executor

/**
 * The app's wired dependency graph: one instance holds every
 * controller/store the screens read.
 */
interface AppGraph {
    /**
     * Queried by animationsEnabledOf and monotonicMsOf for the animation setting and monotonic
     * milliseconds.
     */
    val platform: FramePlatform
    val stationOpener: StationOpener
    val ratings: SongRatingController
    val skip: SkipController
    val remote: RemoteController

    /** Station catalog; `null` by default. */
    val stationCatalog: StationCatalogController? get() = null

    /** The station-submission flow behind the Create screen; `null` by default. */
    val create: CreateController? get() = null

    /** The auto-up-next loader; `null` by default. */
    val autoUpNext: AutoUpNextController? get() = null
    /**
     * Nullable but with no default, unlike the three members above, so every implementation must
     * state a value even when it is null, and callers must handle null.
     */
    val sleep: SleepController?
    val sound: SoundController?
    val jumpBack: JumpBack
    val nowInfo: NowInfo
    val book: BookController
    val transcripts: TranscriptController
    val library: LibraryController
    val saved: SavedController
    val latest: LatestController
    val search: SearchController
    val nearby: NearbyController
    val browse: BrowseController
    val show: ShowController
    val episode: EpisodeController
    val artist: ArtistController
    val charts: ChartsController
    val radioGuide: RadioGuideController
    /**
     * The same DetailRead type is reused for collection hubs, single collections and clips,
     * differing only in the page type read.
     */
    val collectionsHub: DetailRead<CollectionsHub>
    val collection: DetailRead<CollectionPage>
    val clip: DetailRead<ClipPage>
    val preferences: PreferencesController
    /**
     * Read through startForOf and usedOf.
     */
    val links: LinkInbox
    val store: LocalStore
    /**
     * Two separate executors are exposed, so store work and UI work can be dispatched
     * independently.
     */
    val storeExecutor: Executor
    val uiExecutor: Executor

    /** The account used for playback. */
    fun playbackAccount(): AccountId
}

/*
 * The desktop FramePlatform: toasts, the scheduler, the monotonic clock, the inbox bell, the
 * hosted account screens (Account, Devices, Notifications), the position-conflict prompt, the
 * player hooks, the clip stories viewer and the app language choice, on top of the wave sheet,
 * surf screen and heart picks of TuneSurfDiscPlatform.
 */
package com.talsatix.app.desktop

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.talsatix.app.clip.ClipFrom
import com.talsatix.app.clip.ClipStories
import com.talsatix.app.create.CreateController
import com.talsatix.app.detail.DetailRead
import com.talsatix.app.download.AutoActions
import com.talsatix.app.download.AutoDownloadCard
import com.talsatix.app.download.AutoDownloader
import com.talsatix.app.notify.InboxController
import com.talsatix.app.player.ConflictController
import com.talsatix.app.surf.SurfController
import com.talsatix.app.taste.SignalSender
import com.talsatix.app.taste.TasteRepository
import com.talsatix.app.tune.TuneController
import com.talsatix.app.ui.HostedArgs
import com.talsatix.app.ui.HostedScreens
import com.talsatix.app.ui.HostedStack
import com.talsatix.app.ui.OcToastHost
import com.talsatix.app.ui.OcToasts
import com.talsatix.app.ui.TuneSurfDiscPlatform
import com.talsatix.app.ui.hostsAccountStack
import com.talsatix.shared.clip.ClipPage
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.nav.siteUrl
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.sources.radiobrowser.RbStation
import com.talsatix.shared.store.ConflictChoice
import com.talsatix.shared.store.PositionKey
import com.talsatix.shared.sync.ConflictPrompt
import com.talsatix.ui.strings.OcStr
import com.talsatix.app.clip.ClipViewer as StoriesViewer
import com.talsatix.app.player.ConflictSheet as PlayerConflictSheet

/**
 * The desktop frame hooks. [schedule] runs an op on the UI thread after a delay; [monotonic] is a
 * clock that never goes back; [hosted] holds the controllers of the hosted account screens.
 * [stories] are the clip stories the Home rings and the library's clips open, shown over
 * [clipRead]'s clip pages; without them the viewer never opens. [auto] gives the automatic
 * downloads the You tab's card sets, when there are any; [create] the station form a Radio Browser
 * suggestion fills; [pages] the site pages shown in the app.
 */
internal class DesktopFramePlatform(
    tune: TuneController,
    surf: SurfController,
    tastes: TasteRepository,
    signals: SignalSender,
    private val toasts: OcToasts,
    private val schedule: (Long, Runnable) -> () -> Unit,
    private val monotonic: () -> Long,
    private val inbox: InboxController,
    private val conflicts: ConflictController,
    private val hosted: HostedStack,
    val stories: ClipStories? = null,
    private val clipRead: DetailRead<ClipPage>? = null,
    private val auto: () -> AutoDownloader? = { null },
    private val create: () -> CreateController? = { null },
    private val pages: DesktopPages? = null,
) : TuneSurfDiscPlatform(tune, surf, tastes, signals) {
    init {
        // Each clip page the read publishes reaches the stories.
        clipRead?.onPublish = { stories?.onDetail() }
    }

    /** Opens the share sheet on a title and an address; the window joins it. */
    var share: ((title: String, url: String) -> Unit)? = null

    /** A surf page or a clip is shared as its address on the site. */
    override fun shareSite(path: String, label: String) {
        share?.invoke(label, siteUrl(path, null))
    }

    /** Whether the app language sheet is open; the window draws it. */
    var languageOpen by mutableStateOf(false)

    override fun openAppLanguage() {
        languageOpen = true
    }

    override fun toast(key: OcStr) = toasts.show(key)

    @Composable
    override fun ToastHost() = OcToastHost(toasts)

    override fun schedule(): (after: Long, op: () -> Unit) -> Unit = { after, op -> schedule(after, Runnable(op)) }

    override fun monotonicMs(): Long = monotonic()

    /** The bell counts the signed-in account's unread notifications. */
    override val unread: Int get() = inbox.unread

    /** A signed-in session reads the inbox, so the bell shows its count; the site pages' session follows it. */
    override fun onSession(signedIn: Boolean) {
        if (signedIn) inbox.open()
        pages?.onSession(signedIn)
    }

    override fun hosts(screen: Screen): Boolean = hostsAccountStack(screen) || (screen is Screen.Page && pages != null)

    @Composable
    override fun Hosted(screen: Screen, args: HostedArgs, modifier: Modifier) {
        if (screen is Screen.Page && pages != null) pages.PageScreen(screen.path, args, modifier)
        else HostedScreens(screen, args, hosted, modifier)
    }

    override fun retainPages(keys: Set<String>) {
        pages?.retain(keys)
    }

    override val conflictPrompt: ConflictPrompt? get() = conflicts.prompt

    override fun answerConflict(choice: ConflictChoice?) = conflicts.answer(choice)

    /** The conflict sheet; dismissing it answers "later". */
    @Composable
    override fun ConflictSheet(prompt: ConflictPrompt, answer: (ConflictChoice) -> Unit) {
        PlayerConflictSheet(prompt) { choice -> if (choice != null) answer(choice) else answerConflict(null) }
    }

    override fun attachSeek(seek: (PositionKey, String?, Long) -> Boolean) = conflicts.attachSeek(seek)

    override fun detachSeek(seek: (PositionKey, String?, Long) -> Boolean) = conflicts.detachSeek(seek)

    /** The open item is checked for a position another device left. */
    override fun onPlayer(item: PlayableItem?, playWhenReady: Boolean) = conflicts.onPlayer(item, playWhenReady)

    override val clipViewerOpen: Boolean get() = stories?.viewerOpen == true

    /** A viewer opened from a Home ring goes back to Home when it leaves. */
    override val clipViewerFromHome: Boolean get() = stories?.openedFrom == ClipFrom.HOME

    override fun playClip(code: String) {
        stories?.playFromPage(code)
    }

    /** The stories viewer on clip [from]; leaving it hands on the screen it leaves for, null for none. */
    @Composable
    override fun ClipViewer(from: String, onOpen: (Screen?) -> Unit) {
        val s = stories ?: return
        val read = clipRead ?: return
        StoriesViewer(s, read, from, null, ::shareSite, onOpen)
    }

    /** The You tab's auto-download card over [auto], when there is one. */
    @Composable
    override fun autoCard(): (@Composable ColumnScope.() -> Unit)? {
        val a = auto() ?: return null
        return { AutoDownloadCard(a.state, AutoActions(a::setOn, a::setCount, a::setCap, { a.afterListen }, a::setAfterListen, a::setNetMode)) }
    }

    /** A Radio Browser station suggested for the catalog goes to the Create form. */
    override fun suggestStation(station: RbStation) {
        create()?.suggest(station)
    }
}

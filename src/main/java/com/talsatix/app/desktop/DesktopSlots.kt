/*
 * The desktop's detail, library and Home slots: sharing through the share sheet, quick-action
 * feedback as toasts, follows and show settings, the downloads, clips and recordings sections,
 * the OPML file picker (a Swing file chooser), Home's station shelf and its clip rings.
 */
package com.talsatix.app.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.Modifier
import com.talsatix.app.clip.ClipRingView
import com.talsatix.app.clip.ClipsSegment
import com.talsatix.app.download.downloadEntries
import com.talsatix.app.home.ClipRings
import com.talsatix.app.home.HomeActions
import com.talsatix.app.home.HomeSlots
import com.talsatix.app.home.StationTabsShelf
import com.talsatix.app.home.rememberSystemLocationAsk
import com.talsatix.app.library.LibrarySlots
import com.talsatix.app.library.StationsTab
import com.talsatix.app.playback.RecordingsSegment
import com.talsatix.app.share.ShareSheet
import com.talsatix.app.store.ClipsState
import com.talsatix.app.show.ShowSettingsSheet
import com.talsatix.app.ui.DetailSlots
import com.talsatix.app.ui.DownloadSlots
import com.talsatix.app.ui.OcToasts
import com.talsatix.app.ui.Segment
import com.talsatix.app.ui.sayEnqueueFeedback
import com.talsatix.shared.catalog.ClipCard
import com.talsatix.shared.catalog.HomeBlock
import com.talsatix.shared.library.LibraryRow
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.nav.Tab
import com.talsatix.stubs.location.SettingLocationPermission
import com.talsatix.shared.player.EnqueueResult
import com.talsatix.shared.player.QueueWhere
import com.talsatix.ui.strings.OcStr
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import javax.swing.JFileChooser
import javax.swing.SwingUtilities
import javax.swing.filechooser.FileNameExtensionFilter

/**
 * Detail-screen slots: share opens [ShareHost]'s sheet, feedback goes to [toasts], [downloads] as
 * given; a follow reaches the graph's automatic downloads and new-episode queue, and a show's
 * settings sheet is drawn over the graph's show settings.
 */
internal class DesktopDetailSlots(
    private val toasts: OcToasts,
    override val downloads: DownloadSlots?,
    private val graph: DesktopAppGraph,
) : DetailSlots {
    /** The title and address being shared, while the share sheet is open. */
    var sharing: Pair<String, String>? by mutableStateOf(null)
        private set

    override val share: ((title: String, url: String) -> Unit) = { title, url -> sharing = title to url }

    override val shareCopies: Boolean get() = true

    /** The show's settings sheet; a changed "new episodes" setting reaches the new-episode queue. */
    override val showSettings: (@Composable (showId: String, title: String, male: Boolean, onOpen: () -> Unit) -> Unit)? =
        { showId, slug, followed, onDismiss ->
            ShowSettingsSheet(
                showId, graph.showPrefs, followed,
                { old, now -> graph.newEpisodesChanged(showId, old, now) },
                downloads?.let { d -> @Composable { d.ShowSwitch(showId, slug) } }, OcStr.show_set_footer_computer, onDismiss,
            )
        }

    override fun onFollow(podcastId: String, slug: String, on: Boolean) = graph.followChanged(podcastId, slug, on)

    override fun say(k: OcStr) = toasts.show(k)

    override fun enqueued(result: EnqueueResult, where: QueueWhere) = sayEnqueueFeedback(toasts::show, result, where)

    /** The share sheet while something is being shared; Copy puts the address on the clipboard. */
    @Composable
    fun ShareHost() {
        val (title, url) = sharing ?: return
        ShareSheet(
            title = title,
            url = url,
            onCopy = { text -> Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null) },
            onDismiss = { sharing = null },
        )
    }
}

/**
 * Library slots: the downloads section ([downloads]), the clips section over the graph's clip list
 * and stories ([signIn] for a guest), the recordings section, the More sheet's counts and the OPML
 * import picker.
 */
internal class DesktopLibrarySlots(
    override val downloads: (@Composable (LazyListState) -> Unit)?,
    private val graph: DesktopAppGraph,
    private val signIn: () -> Unit,
) : LibrarySlots {
    override val clips: (@Composable (LazyListState, () -> Boolean, (Screen) -> Unit) -> Unit)? = { state, _, push ->
        LaunchedEffect(graph.clips) { graph.clips.open() }
        ClipsSegment(graph.clips, graph.stories, state, signIn, push)
    }

    override fun onUnfollow(row: LibraryRow) = graph.followChanged(row.id, row.slug.orEmpty(), false)

    /** The recordings the recorder keeps; a row plays its recording. */
    override val recordings: (@Composable (LazyListState) -> Unit)? = { state ->
        RecordingsSegment(graph.recorder, state) { item -> graph.playback.play(listOf(item), 0) }
    }

    /** The More sheet's count of what each segment lists; none for clips not read yet. */
    @Composable
    override fun moreCount(segment: String): Int? = when (segment) {
        Segment.DOWNLOADS.log -> downloadEntries(graph.downloads.ui.rows).size
        Segment.CLIPS.log -> (graph.clips.state as? ClipsState.Rows)?.rows?.size
        Segment.HISTORY.log -> graph.library.view?.history?.size
        Segment.SAVED.log -> {
            LaunchedEffect(graph.saved) { graph.saved.load() }
            graph.saved.ui.takeIf { it.loaded }?.let { it.saved.size + it.bookmarks.size }
        }
        Segment.RECORDINGS.log -> graph.recorder.ready.size
        else -> null
    }

    @Composable
    override fun rememberOpmlPicker(onResult: (ByteArray?) -> Unit): (() -> Unit)? {
        val result = rememberUpdatedState(onResult)
        return remember {
            {
                SwingUtilities.invokeLater {
                    val chooser = JFileChooser().apply { fileFilter = FileNameExtensionFilter("OPML", "opml", "xml") }
                    if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
                        result.value(runCatching { chooser.selectedFile.readBytes() }.getOrNull())
                    } else {
                        result.value(null)
                    }
                }
            }
        }
    }
}

/**
 * Home slots: the station shelf with its nearby tab (the location permission as the location
 * stand-in gives it) and its "yours" tab over the library's most played stations, and the clips
 * shelf's rings, opening the graph's clip stories.
 */
internal class DesktopHomeSlots(private val graph: DesktopAppGraph) : HomeSlots {
    private val permission = SettingLocationPermission(graph.location)

    override val stationShelf: (@Composable (HomeBlock.Shelf, HomeActions, Modifier) -> Unit)? = { shelf, actions, modifier ->
        StationTabsShelf(
            shelf, actions, graph.nearby, graph.library.view?.yours.orEmpty(),
            { graph.library.jump(StationsTab.PLAYED); actions.openScreen(Screen.Root(Tab.LIBRARY)) },
            rememberSystemLocationAsk(graph.nearby, permission), modifier,
        )
    }

    override val clipRings: ClipRings = object : ClipRings {
        @Composable
        override fun seen(): Set<String> = graph.clipSeen.seen

        @Composable
        override fun Ring(clip: ClipCard, clips: List<ClipCard>, highlighted: Boolean, actions: HomeActions) =
            ClipRingView(clip, clips, !highlighted, actions, graph.stories, graph.clipSeen)
    }
}

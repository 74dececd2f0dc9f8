/*
 * The desktop download seam of the screens: the download controls, states and book buttons over
 * a DesktopDownloads, the per-show auto-download switch, and the Library's Downloads segment.
 */
package com.talsatix.app.download

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.talsatix.app.show.AutoShowSwitch
import com.talsatix.app.ui.DownloadEntry
import com.talsatix.app.ui.DownloadSlots
import com.talsatix.shared.download.DownloadAdd
import com.talsatix.shared.download.DownloadState
import com.talsatix.shared.player.PlayableItem
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/** [DownloadSlots] over [downloads]; [auto] is the auto downloader behind the per-show switch. */
class DesktopDownloadSlots(
    private val downloads: DesktopDownloads,
    private val auto: () -> AutoDownloader?,
) : DownloadSlots {
    @Composable
    override fun stateText(episodeId: String?): String? = downloadStateText(episodeId, downloads.ui, downloads.unmetered)

    @Composable
    override fun entry(episodeId: String?): DownloadEntry? {
        if (episodeId == null) return null
        val action = downloadAction(downloads.ui.rowOf(episodeId))
        return DownloadEntry(ocString(downloadActionKey(action)), action == DownloadAction.REMOVE)
    }

    @Composable
    override fun doneIds(): Set<String> = downloads.ui.rows.filter { it.state == DownloadState.DONE }.mapTo(HashSet()) { it.item.id }

    /** [done] true draws the compact glyph of the episode lists, false the full-width bar. */
    @Composable
    override fun Button(episode: PlayableItem, done: Boolean, modifier: Modifier) {
        if (done) DownloadIconButton(episode, downloads.ui, downloads, modifier) else DownloadButton(episode, downloads.ui, downloads, downloads.unmetered, modifier)
    }

    /** The round glyph: the book page's row gives the Play button the width the glyph leaves. */
    @Composable
    override fun BookButton(episodes: List<PlayableItem>, modifier: Modifier) = BookDownloadIconButton(episodes, downloads.ui, downloads, modifier)

    @Composable
    override fun BookStatus(episodes: List<PlayableItem>, modifier: Modifier) = BookDownloadStatus(episodes, downloads.ui, downloads, modifier)

    @Composable
    override fun ShowSwitch(showId: String, seen: String) {
        auto()?.let { AutoShowSwitch(showId, seen, it) }
    }

    override fun toggle(item: PlayableItem) {
        when (downloadAction(downloads.ui.rowOf(item.id))) {
            DownloadAction.ADD -> downloads.startManual(listOf(item)) {
                downloads.addManual(item) { if (it == DownloadAdd.REFUSED_DISK_FULL) downloads.say(OcStr.downloads_no_space) }
            }
            DownloadAction.REMOVE -> downloads.remove(listOf(item.id))
            DownloadAction.RETRY -> downloads.retry(item.id)
        }
    }

    /** The Library's Downloads segment; [play] starts a list at an index. */
    fun segment(play: (List<PlayableItem>, Int) -> Unit): @Composable (LazyListState) -> Unit =
        { state -> DownloadsSegment(downloads.ui, downloads, state, downloads.unmetered, play) }
}

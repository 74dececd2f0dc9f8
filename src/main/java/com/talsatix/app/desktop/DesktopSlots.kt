/*
 * The desktop's detail and library slots: sharing through the share sheet, quick-action feedback
 * as toasts, the downloads section, and the OPML file picker (a Swing file chooser).
 */
package com.talsatix.app.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.foundation.lazy.LazyListState
import com.talsatix.app.library.LibrarySlots
import com.talsatix.app.share.ShareSheet
import com.talsatix.app.ui.DetailSlots
import com.talsatix.app.ui.DownloadSlots
import com.talsatix.app.ui.OcToasts
import com.talsatix.app.ui.sayEnqueueFeedback
import com.talsatix.shared.library.LibraryRow
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.player.EnqueueResult
import com.talsatix.shared.player.QueueWhere
import com.talsatix.ui.strings.OcStr
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import javax.swing.JFileChooser
import javax.swing.SwingUtilities
import javax.swing.filechooser.FileNameExtensionFilter

/** Detail-screen slots: share opens [ShareHost]'s sheet, feedback goes to [toasts], [downloads] as given. */
class DesktopDetailSlots(private val toasts: OcToasts, override val downloads: DownloadSlots?) : DetailSlots {
    /** The title and address being shared, while the share sheet is open. */
    var sharing: Pair<String, String>? by mutableStateOf(null)
        private set

    override val share: ((title: String, url: String) -> Unit) = { title, url -> sharing = title to url }

    override val shareCopies: Boolean get() = true

    override val showSettings: (@Composable (showId: String, title: String, male: Boolean, onOpen: () -> Unit) -> Unit)?
        get() = null

    // Downloads follow the library on their own, so a follow needs no platform work here.
    override fun onFollow(podcastId: String, slug: String, on: Boolean) {}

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

/** Library slots: the downloads section ([downloads]) and the OPML import picker; no clips or recordings sections. */
class DesktopLibrarySlots(override val downloads: (@Composable (LazyListState) -> Unit)?) : LibrarySlots {
    override val clips: (@Composable (LazyListState, () -> Boolean, (Screen) -> Unit) -> Unit)? = null

    override fun onUnfollow(row: LibraryRow) {}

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

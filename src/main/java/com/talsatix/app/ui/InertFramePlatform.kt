/*
 * Implements every FramePlatform hook as a no-op, and the class is open, so a subclass can
 * override only the hooks it needs. Queries return fixed neutral answers: an empty app name, zero
 * for the clock and unread count, null for the conflict prompt and auto card, and false for the
 * viewer, reduced-motion and hosting checks.
 */
package com.talsatix.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.talsatix.app.home.CatalogController
import com.talsatix.shared.catalog.MediaFilter
import com.talsatix.shared.catalog.SurfPage
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.store.ConflictChoice
import com.talsatix.shared.store.PositionKey
import com.talsatix.shared.sync.ConflictPrompt
import com.talsatix.shared.taste.PickKind
import com.talsatix.ui.strings.OcStr

/**
 * A [FramePlatform] with no surface at all: every hook is a no-op and every query returns its
 * empty answer.
 */
open class InertFramePlatform : FramePlatform {
    @Composable override fun appName(): String = ""
    @Composable override fun reducedMotion(): Boolean = false
    /**
     * Returns true, in line with reducedMotion returning false, so motion is never switched off
     * here.
     */
    override fun animationsEnabled(): Boolean = true
    /**
     * Always 0, so any elapsed time taken from two readings comes out as 0.
     */
    override fun monotonicMs(): Long = 0L
    override fun openTune(from: String, wave: String, media: MediaFilter) {}
    @Composable override fun TuneHost(onTune: (String) -> Unit) {}
    @Composable override fun ClipViewer(from: String, onOpen: (Screen?) -> Unit) {}
    override fun pick(kind: PickKind, id: String, genre: String?) {}
    override fun openAppLanguage() {}
    @Composable override fun ConflictSheet(prompt: ConflictPrompt, onChoice: (ConflictChoice) -> Unit) {}

    override fun onPlayer(item: PlayableItem?, playWhenReady: Boolean) {}
    /**
     * Neither method stores the callback, so a seek attached here is never invoked.
     */
    override fun attachSeek(seek: (PositionKey, String?, Long) -> Boolean) {}
    override fun detachSeek(seek: (PositionKey, String?, Long) -> Boolean) {}
    /**
     * The scheduler it returns ignores both the delay and the operation, so op never runs.
     */
    override fun schedule(): (after: Long, op: () -> Unit) -> Unit = { _, _ -> }

    override fun toast(key: OcStr) {}
    override fun retainPages(keys: Set<String>) {}
    override val unread: Int get() = 0
    override fun onSession(signedIn: Boolean) {}
    override fun surfSetWave(wave: String, seed: List<SurfPage>) {}
    @Composable override fun Surf(
        catalog: CatalogController,
        onClose: () -> Unit,
        onTune: (String) -> Unit,
        onKeepListening: () -> Unit,
    ) {}
    override val clipViewerOpen: Boolean get() = false
    override val clipViewerFromHome: Boolean get() = false
    /**
     * No prompt is ever pending, and answerConflict drops any choice, null included.
     */
    override val conflictPrompt: ConflictPrompt? get() = null
    override fun answerConflict(choice: ConflictChoice?) {}
    @Composable override fun autoCard(): (@Composable ColumnScope.() -> Unit)? = null
    @Composable override fun AlertsRow() {}
    /**
     * Claims no screen, unlike hostsAccountStack, which accepts Account, Devices and
     * Notifications.
     */
    override fun hosts(screen: Screen): Boolean = false
    @Composable override fun Hosted(screen: Screen, args: HostedArgs, modifier: Modifier) {}
}

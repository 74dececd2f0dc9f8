/*
 * The desktop FramePlatform: toasts, the scheduler, the monotonic clock, the inbox bell, the
 * hosted account screens (Account, Devices, Notifications), the position-conflict prompt and the
 * player hooks, on top of the wave sheet, surf screen and heart picks of TuneSurfDiscPlatform.
 */
package com.talsatix.app.desktop

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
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
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.store.ConflictChoice
import com.talsatix.shared.store.PositionKey
import com.talsatix.shared.sync.ConflictPrompt
import com.talsatix.ui.strings.OcStr
import com.talsatix.app.player.ConflictSheet as PlayerConflictSheet

/**
 * The desktop frame hooks. [schedule] runs an op on the UI thread after a delay; [monotonic] is a
 * clock that never goes back; [hosted] holds the controllers of the hosted account screens.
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
) : TuneSurfDiscPlatform(tune, surf, tastes, signals) {
    override fun toast(key: OcStr) = toasts.show(key)

    @Composable
    override fun ToastHost() = OcToastHost(toasts)

    override fun schedule(): (after: Long, op: () -> Unit) -> Unit = { after, op -> schedule(after, Runnable(op)) }

    override fun monotonicMs(): Long = monotonic()

    /** The bell counts the signed-in account's unread notifications. */
    override val unread: Int get() = inbox.unread

    /** A signed-in session reads the inbox, so the bell shows its count. */
    override fun onSession(signedIn: Boolean) {
        if (signedIn) inbox.open()
    }

    override fun hosts(screen: Screen): Boolean = hostsAccountStack(screen)

    @Composable
    override fun Hosted(screen: Screen, args: HostedArgs, modifier: Modifier) {
        HostedScreens(screen, args, hosted, modifier)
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
}

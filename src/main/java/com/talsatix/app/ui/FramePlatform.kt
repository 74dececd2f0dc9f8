package com.talsatix.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.talsatix.app.home.CatalogController
import com.talsatix.shared.catalog.MediaFilter
import com.talsatix.shared.catalog.SurfPage
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.sources.radiobrowser.RbStation
import com.talsatix.shared.store.ConflictChoice
import com.talsatix.shared.store.PositionKey
import com.talsatix.shared.sync.ConflictPrompt
import com.talsatix.shared.taste.PickKind
import com.talsatix.shared.video.VideoResolver
import com.talsatix.shared.video.VideoSession
import com.talsatix.ui.strings.OcStr

// Platform hooks the shared frame calls into. Members with a default
// body are optional for a platform to override.
interface FramePlatform {
  fun toast(key: OcStr)

  /**
   * Defaults to an empty body, so a platform that never draws a toast host need not override it.
   */
  @Composable
  fun ToastHost() {}

  fun schedule(): (Long, () -> Unit) -> Unit

  fun hosts(screen: Screen): Boolean

  val unread: Int

  @Composable
  fun appName(): String

  @Composable
  fun reducedMotion(): Boolean

  /**
   * Defaults to doing nothing, so station suggestions are optional per platform.
   */
  fun suggestStation(station: RbStation) = Unit

  fun onSession(signedIn: Boolean)

  @Composable
  fun Surf(
    catalog: CatalogController,
    onClose: () -> Unit,
    onTune: (String) -> Unit,
    onKeepListening: () -> Unit = {},
  )

  fun surfSetWave(
    wave: String,
    seed: List<SurfPage>,
  )

  fun openTune(
    from: String,
    wave: String,
    media: MediaFilter,
  )

  fun pick(
    kind: PickKind,
    id: String,
    genre: String?,
  )

  @Composable
  fun AlertsRow()

  @Composable
  fun autoCard(): (@Composable ColumnScope.() -> Unit)?

  val videoResolver: VideoResolver?
    get() = null

  /**
   * Like videoResolver, this defaults to null, and callers must handle a platform without video.
   */
  val videoSession: VideoSession?
    get() = null

  /**
   * Has no default, so every platform must supply it, even if only as null.
   */
  val conflictPrompt: ConflictPrompt?

  fun monotonicMs(): Long

  @Composable
  fun TuneHost(onTune: (String) -> Unit)

  /**
   * Unlike onChoice in ConflictSheet, this accepts null as an answer.
   */
  fun answerConflict(choice: ConflictChoice?)

  fun animationsEnabled(): Boolean

  fun attachSeek(seek: (PositionKey, String?, Long) -> Boolean)

  fun detachSeek(seek: (PositionKey, String?, Long) -> Boolean)

  fun openAppLanguage()

  /**
   * Frees what video playback holds once nothing is loaded; a platform without video has
   * nothing to free.
   */
  fun releaseVideoResources() {}

  /** Opens the player in its own window; a platform without one ignores it. */
  fun openPlayer() {}

  /** Closes the player window opened by [openPlayer], if any. */
  fun closePlayerWindow() {}

  fun onPlayer(
    item: PlayableItem?,
    playWhenReady: Boolean,
  )

  @Composable
  fun ConflictSheet(
    prompt: ConflictPrompt,
    onChoice: (ConflictChoice) -> Unit,
  )

  @Composable
  fun ClipViewer(
    from: String,
    onOpen: (Screen?) -> Unit,
  )

  val clipViewerOpen: Boolean

  val clipViewerFromHome: Boolean

  /** Opens the clip viewer on clip [code] from its page; a platform without one ignores it. */
  fun playClip(code: String) {}

  fun retainPages(keys: Set<String>)

  @Composable
  fun Hosted(
    screen: Screen,
    args: HostedArgs,
    modifier: Modifier,
  )
}

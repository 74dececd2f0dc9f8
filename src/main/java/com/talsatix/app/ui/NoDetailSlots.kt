package com.talsatix.app.ui

import androidx.compose.runtime.Composable
import com.talsatix.shared.player.EnqueueResult
import com.talsatix.shared.player.QueueWhere
import com.talsatix.ui.strings.OcStr

/**
 * The standalone sheets' slots — no downloads, no share, no settings. The callbacks do nothing;
 * [shareCopies] and [transcriptNote] forward to the base interface's own defaults.
 */
public object NoDetailSlots : DetailSlots {
  /**
   * A null slot means the sheet has no such feature.
   */
  override val downloads: DownloadSlots?
    get() = null

  override val showSettings: (@Composable (String, String, Boolean, () -> Unit) -> Unit)?
    get() = null

  override val share: ((String, String) -> Unit)?
    get() = null

  override val shareCopies: Boolean
    get() = super.shareCopies

  override fun transcriptNote(episodeId: String): (@Composable () -> Unit)? =
    super.transcriptNote(episodeId)

  /**
   * These callbacks deliberately do nothing, so calls from the sheets are accepted and ignored.
   */
  override fun say(k: OcStr) {
  }

  override fun enqueued(result: EnqueueResult, where: QueueWhere) {
  }

  override fun onFollow(podcastId: String, slug: String, on: Boolean) {
  }
}

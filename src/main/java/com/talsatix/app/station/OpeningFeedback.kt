package com.talsatix.app.station

import com.talsatix.shared.player.NowState
import com.talsatix.shared.station.OpenPhase
import com.talsatix.shared.station.Opening

/**
 * The per-surface "opening station…" state a surface renders: the current [opening], its
 * [phase], whether the label is [provisional], and the [retry]/[stop] controls. [shown] is the
 * `shownNow` the surface should display as the Now-Playing row.
 */
internal class OpeningFeedback(
    val opening: Opening?,
    val phase: OpenPhase?,
    val shown: NowState?,
    val provisional: Boolean,
    val retry: () -> Unit,
    val stop: () -> Unit,
)

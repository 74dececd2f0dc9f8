package com.talsatix.app.player

import com.talsatix.shared.player.NowSection
import com.talsatix.shared.player.NowState
import com.talsatix.ui.log.UiLog

/** Diagnostic: log the sections for the current kind. */
internal fun logSections(now: NowState, sections: List<NowSection>) {
    // Same tag as logPages, so both lines share one log filter.
    UiLog.i("OcNowPlaying", infoLine(now.kind.name, sections))
}

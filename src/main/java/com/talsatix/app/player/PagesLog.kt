package com.talsatix.app.player

import com.talsatix.shared.player.NowPage
import com.talsatix.shared.player.NowState
import com.talsatix.ui.log.UiLog

/** Telemetry: log the kind, the pages and the selected page. */
internal fun logPages(now: NowState, pages: List<NowPage>, shown: NowPage) {
    // Names join with commas and no spaces, e.g. pages=A,B,C selected=B.
    val names = pages.joinToString(",") { it.name }
    UiLog.i(
        "OcNowPlaying",
        "pages kind=${now.kind.name} pages=$names selected=${shown.name}",
    )
}

package com.talsatix.app.player

import com.talsatix.shared.player.NowState
import com.talsatix.shared.player.PlayableKind
import com.talsatix.shared.station.TrackRow
import com.talsatix.ui.log.UiLog

/** One-line stage dump: kind, the eyebrow source (RADIO/SHOW/BOOK/NONE),
 *  primary, whether an on-air track exists, the title source and the overflow actions. */
internal suspend fun logStage(
    header: HeaderText,
    now: NowState,
    primary: Primary,
    onAirTrack: TrackRow?,
    stationTitle: String?,
    cells: List<StageAction>,
) {
    // Order matters: a hidden eyebrow yields NONE for every kind, and live kinds yield RADIO
    // before the podcast test.
    val source =
        when {
            !header.eyebrow -> "NONE"
            now.kind.isLive -> "RADIO"
            // Any non-live kind other than podcast episodes is reported as BOOK.
            now.kind == PlayableKind.PODCAST_EPISODE -> "SHOW"
            else -> "BOOK"
        }
    UiLog.i(
        "OcNowPlaying",
        "stage kind=${now.kind.name} source=$source " +
            "primary=${primary.name} " +
            "onAir=${onAirTrack != null} title=${if (stationTitle != null) "STATION" else "ITEM"} " +
            "actions=${cells.joinToString(",") { it.name }}",
    )
}

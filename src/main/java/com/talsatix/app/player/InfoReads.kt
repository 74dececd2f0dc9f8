package com.talsatix.app.player

import com.talsatix.app.detail.DetailUi
import com.talsatix.shared.catalog.BookPage
import com.talsatix.shared.player.GoToTarget
import com.talsatix.shared.player.NowInfoTarget
import com.talsatix.shared.show.EpisodeRecord
import com.talsatix.shared.station.StationLiveView
import com.talsatix.shared.station.StationProfileView
import com.talsatix.shared.station.StationRecord

// Reactive credit/live/goto state, grouped so the tab takes one argument.
// Each record carries its own loading state.
class InfoReads(
    val target: NowInfoTarget?,
    val station: DetailUi<StationRecord>,
    val episode: DetailUi<EpisodeRecord>,
    val book: DetailUi<BookPage>,
    val live: StationLiveView?,
    val chapterCount: Int,
    val goTo: List<GoToTarget>,
    // Related stations; optional so screens with no related section construct
    // InfoReads unchanged.
    val related: DetailUi<StationProfileView> = DetailUi(),
)

package com.talsatix.app.player

import com.talsatix.shared.player.GoToTarget
import com.talsatix.shared.station.RelatedStation

// The UI callbacks the tab binds: outbound deep links, Go-to routing, chapter
// seek, and now-playing a sibling station.
class InfoActions(
    val openWeb: (String) -> Unit,
    val goTo: (GoToTarget) -> Unit,
    val chapter: (Int, String) -> Unit,
    val playStation: (RelatedStation) -> Unit,
)

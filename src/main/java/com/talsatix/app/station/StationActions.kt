package com.talsatix.app.station

import com.talsatix.shared.nav.Screen

/**
 * Per-surface station actions: how a surface opens a station's web page and how it
 * opens another screen.
 */
class StationActions(
    val openWeb: (String) -> Unit,
    val openScreen: (Screen) -> Unit,
)

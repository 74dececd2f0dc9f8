package com.talsatix.app.ui

import com.talsatix.ui.icons.OcIcon

/**
 * One action of the playback actions bar.
 *
 * [state] optionally carries a state label for the action.
 */
class BarAction(
    val icon: OcIcon,
    val label: String,
    val testId: String,
    val state: String? = null,
    val onClick: () -> Unit,
)

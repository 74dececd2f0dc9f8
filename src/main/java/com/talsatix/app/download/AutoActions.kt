package com.talsatix.app.download

import com.talsatix.shared.net.BackgroundNet

/**
 * The callbacks the auto-download settings UI invokes: toggle, count, cap, the after-listen flag,
 * the network mode, and whether to show the roaming note.
 */
class AutoActions(
    val setOn: (Boolean) -> Unit,
    val setCount: (Int) -> Unit,
    val setCap: (Long) -> Unit,
    val afterListen: () -> Boolean = { true },
    val setAfterListen: (Boolean) -> Unit = {},
    val setNetMode: (BackgroundNet) -> Unit = {},
    val roamingNote: Boolean = false,
)

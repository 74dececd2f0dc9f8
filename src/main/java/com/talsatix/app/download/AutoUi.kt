package com.talsatix.app.download

import com.talsatix.shared.download.AutoHeld
import com.talsatix.shared.net.BackgroundNet

/**
 * What the screen reads to render the auto-download state: the setting, the count and cap, the bytes
 * used, whether the network is unmetered, the network mode, what holds downloads back, and an outage flag.
 */
data class AutoUi(
    val on: Boolean = false,
    val count: Int = 3,
    val capBytes: Long = 2_000_000_000L,
    val usedBytes: Long = 0L,
    val unmetered: Boolean = true,
    val netMode: BackgroundNet = BackgroundNet.UNMETERED_ONLY,
    val held: AutoHeld = AutoHeld.NONE,
    val outage: Boolean = false,
)

/*
 * Logs the status line's name, falling back to NONE when either is null.
 */
package com.talsatix.app.player

import com.talsatix.ui.log.UiLog

/** One-line status dump. */
internal suspend fun logStatus(statusUi: StatusUi?) {
    val s = statusUi?.line?.name ?: "NONE"
    UiLog.i("OcNowPlaying", "status=$s")
}

/*
 * Writes the transport slot state and compact flag as one log line under the OcNowPlaying tag.
 */
package com.talsatix.app.player

import com.talsatix.ui.log.UiLog

/** One-line transport slot dump. */
internal suspend fun logTransportSlots(
    slots: TransportSlots,
    compact: Boolean,
) {
    UiLog.i(
        "OcNowPlaying",
        "transport chapters=${slots.previousChapter} compact=$compact " +
            "live=${slots.live} " +
            "prev=${slots.previous.name} next=${slots.next}",
    )
}

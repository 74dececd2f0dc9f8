package com.talsatix.app.radioguide

import com.talsatix.ui.platform.ocZoneOffsetSeconds

/** Reference to [ocZoneOffsetSeconds] used for the guide cards' times. */
private class RadioGuideCardsZoneOffset : (String, Long) -> Int? {
    /**
     * The result is nullable, so callers of this offset must handle null.
     */
    override fun invoke(zone: String, time: Long): Int? = ocZoneOffsetSeconds(zone, time)
}

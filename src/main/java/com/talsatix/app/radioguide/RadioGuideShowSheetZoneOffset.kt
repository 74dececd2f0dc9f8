/*
 * Forwards a zone and time to ocZoneOffsetSeconds and returns its nullable Int result.
 */
package com.talsatix.app.radioguide

import com.talsatix.ui.platform.ocZoneOffsetSeconds

private class RadioGuideShowSheetZoneOffset : (String, Long) -> Int? {
    override fun invoke(zone: String, time: Long): Int? = ocZoneOffsetSeconds(zone, time)
}

package com.talsatix.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

/**
 * A counter held in snapshot state; bumping [tick] signals observers.
 */
class TopSignal {
    /**
     * Writing an equal value notifies no one; a signal must change tick.
     */
    var tick by mutableIntStateOf(0)
}

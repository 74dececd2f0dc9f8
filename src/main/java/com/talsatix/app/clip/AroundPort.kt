package com.talsatix.app.clip

import com.talsatix.shared.nav.Screen

interface AroundPort {
    /** Plays [target] from [startMs]. */
    fun playAt(target: Screen.Episode, startMs: Long): Boolean
}

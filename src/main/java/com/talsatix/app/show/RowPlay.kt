package com.talsatix.app.show

/** Playback state of one episode row: whether it is playing, the fraction played, and the time left in
 *  milliseconds, if known. */
data class RowPlay(val playing: Boolean, val fraction: Float, val leftMs: Long?)

package com.talsatix.app.surf

/** Auto-advance state for the surf play surface.
 *
 *  `secondsLeft` is the whole seconds remaining, or null when there is nothing to count to.
 *  `warningSeconds` is the warning countdown, null when no warning is shown. `moveFrom`/`moveTo` + `moveSeq` describe
 *  the latest wave move (the sequence changes with each move). `remainingMs`/`totalMs`/`running` drive the progress
 *  bar. `stampMs` is the time stamp of the state. */
data class SurfAdvanceUi(
    val on: Boolean = true,
    val secondsLeft: Int? = null,
    val warningSeconds: Int? = null,
    val moveFrom: Int = -1,
    val moveTo: Int = -1,
    val moveSeq: Int = 0,
    val remainingMs: Long = -1L,
    val totalMs: Long = 0L,
    val running: Boolean = false,
    val stampMs: Long = 0L,
)

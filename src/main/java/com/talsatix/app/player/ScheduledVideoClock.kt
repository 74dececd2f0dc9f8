package com.talsatix.app.player

import com.talsatix.shared.video.VideoClock

/**
 * A [VideoClock] backed by an injected scheduler: `schedule` runs `run` after the delay and returns
 * its cancel function.
 */
class ScheduledVideoClock(private val schedule: (delayMs: Long, run: () -> Unit) -> () -> Unit) : VideoClock {
    /**
     * Cancellation behaviour is whatever the injected scheduler's returned function does.
     */
    override fun after(ms: Long, run: () -> Unit): () -> Unit = this.schedule(ms, run)
}

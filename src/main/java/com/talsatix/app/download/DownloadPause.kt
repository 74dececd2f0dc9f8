package com.talsatix.app.download

import com.talsatix.shared.platform.ocNowMs

/**
 * Pauses downloads when the foreground-service time limit is hit, records when that
 * happened, and resumes when the app returns to the foreground.
 */
class DownloadPause(
    private val pause: () -> Unit,
    private val resume: () -> Boolean,
    private val startService: () -> Boolean,
    private val readTimeout: () -> Long?,
    private val writeTimeout: (Long?) -> Unit,
    private val log: (String) -> Unit,
    private val now: () -> Long = { ocNowMs() },
) {
    /** Service timeout: pause downloads and record the time. */
    fun timedOut(fgsType: Int) {
        pause()
        writeTimeout(now())
        log("timeout fgsType=$fgsType paused=true")
    }

    /** Foreground: resume after a recorded timeout, otherwise start the service if work remains. */
    fun foreground(unfinished: Long) {
        // A recorded timeout takes precedence over a normal start, even when unfinished is zero.
        if (readTimeout() != null) {
            // Clearing the timeout before resuming stops a later foreground from resuming for it
            // again, even if the resume is refused.
            writeTimeout(null)
            log("resume reason=TIMEOUT unfinished=$unfinished")
            report(resume())
            return
        }
        // Zero or negative unfinished work starts nothing.
        if (unfinished > 0) {
            log("resume reason=START unfinished=$unfinished")
            report(startService())
        }
    }

    private fun report(started: Boolean) {
        log("service start=${if (started) "OK" else "REFUSED"}")
    }
}

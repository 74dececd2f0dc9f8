/*
 * The wall clock and the sleep that shared and app code use.
 */
package com.talsatix.shared.platform

/** Milliseconds since the epoch. */
fun ocNowMs(): Long = System.currentTimeMillis()

/** Blocks the calling thread for [ms] milliseconds. */
fun ocSleepMs(ms: Long) {
    Thread.sleep(ms)
}

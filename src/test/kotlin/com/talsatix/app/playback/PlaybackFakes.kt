// Test stand-ins for the playback controllers: a direct executor and a manual clock with a task
// queue.
package com.talsatix.app.playback

import java.util.concurrent.Executor

val direct = Executor { it.run() }

/** A clock the test moves by hand; scheduled tasks run when their time is reached. */
class ManualClock(var nowMs: Long = 0L) {
    private val tasks = mutableListOf<Pair<Long, Runnable>>()

    fun schedule(delayMs: Long, task: Runnable): () -> Unit {
        val entry = (nowMs + delayMs) to task
        tasks += entry
        return { tasks.remove(entry) }
    }

    fun advance(ms: Long) {
        val end = nowMs + ms
        while (true) {
            val next = tasks.filter { it.first <= end }.minByOrNull { it.first } ?: break
            tasks.remove(next)
            nowMs = next.first
            next.second.run()
        }
        nowMs = end
    }
}

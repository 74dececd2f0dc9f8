package com.talsatix.app.web

/**
 * Runs [task] after [delayMs], returning a handle that cancels it.
 */
fun interface WebTimer {
    /**
     * The returned function is the cancel handle; keep it to stop the task.
     */
    fun after(delayMs: Long, task: Runnable): () -> Unit
}

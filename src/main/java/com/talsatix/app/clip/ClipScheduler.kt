/*
 * Runs action after delayMs and returns a function that cancels it, which every ClipStories timer
 * keeps.
 */
package com.talsatix.app.clip

fun interface ClipScheduler {
    fun after(delayMs: Long, action: () -> Unit): () -> Unit
}

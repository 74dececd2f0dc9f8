package com.talsatix.app.search

/** Runs a local search for `text` and hands the resulting hits to `deliver`. */
fun interface LocalSearch {
    /**
     * Hits come back through deliver, not as a return value.
     */
    fun query(text: String, deliver: (List<LocalHit>) -> Unit)
}

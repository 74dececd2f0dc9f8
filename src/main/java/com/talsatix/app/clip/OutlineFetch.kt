package com.talsatix.app.clip

import com.talsatix.shared.clip.ReferenceEnvelope

/**
 * done may run before fetch returns, as on a cache hit.
 */
fun interface OutlineFetch {
    /** Calls [done] with the envelope, or with null when it cannot be read. */
    fun fetch(url: String, done: (ReferenceEnvelope?) -> Unit)
}

package com.talsatix.app.home

import com.talsatix.shared.store.StoredScreen

/** The offline cache of screens: one screen at a time, with its etag and body. */
interface ScreenCache {
    /**
     * Nullable: a screen may have no stored copy. The etag in put is optional.
     */
    fun read(screen: String): StoredScreen?

    fun put(
        screen: String,
        etag: String?,
        body: String,
    )
}

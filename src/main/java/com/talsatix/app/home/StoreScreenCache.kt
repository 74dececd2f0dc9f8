package com.talsatix.app.home

import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.LocalStore
import com.talsatix.shared.store.StoredScreen

/**
 * Last-good screen JSON cache: [LocalStore] for the device scope. The geo cell `*` is the unpersonalised default key.
 */
internal class StoreScreenCache(private val store: () -> LocalStore) : ScreenCache {
    /**
     * Read and put both use the device scope and the `*` cell, so each screen has one cached
     * entry.
     */
    override fun read(screen: String): StoredScreen? = store().readScreen(AccountId.DEVICE, screen, "*")

    override fun put(screen: String, etag: String?, body: String) {
        store().putScreen(AccountId.DEVICE, screen, "*", etag, body)
    }
}

package com.talsatix.app.search

import com.talsatix.shared.search.decodeRecent
import com.talsatix.shared.search.encodeRecent
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.LocalStore

/**
 * [RecentStore] kept as a device-scoped `LocalStore` setting. The store is obtained lazily on
 * each call.
 */
class StoreRecent(private val store: () -> LocalStore) : RecentStore {
    /**
     * The store is fetched on every call, and the key must match the one in save.
     */
    override fun load(): List<String> =
        decodeRecent(store().setting(AccountId.DEVICE, "search.recent"))

    /**
     * The device-scoped setting is not tied to any account.
     */
    override fun save(list: List<String>) {
        store().putSetting(AccountId.DEVICE, "search.recent", encodeRecent(list), false)
    }
}

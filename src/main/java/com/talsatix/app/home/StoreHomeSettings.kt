package com.talsatix.app.home

import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.LocalStore
import com.talsatix.shared.store.RecordKind
import com.talsatix.shared.store.StoredPosition

/**
 * Home settings backed by the local store: settings live under the device account, book
 * positions under the playback account.
 */
class StoreHomeSettings(
    private val store: () -> LocalStore,
    private val playbackAccount: () -> AccountId,
) : HomeSettings {
    /**
     * Settings always go under AccountId.DEVICE, whichever account is playing.
     */
    override fun get(key: String): String? = store().setting(AccountId.DEVICE, key)

    override fun put(
        key: String,
        value: String,
    ) {
        store().putSetting(AccountId.DEVICE, key, value, false)
    }

    /**
     * Both store and playbackAccount are called afresh on each access, so an account switch takes
     * effect on the next lookup.
     */
    override fun bookPosition(bookId: String): StoredPosition? =
        store().positionOf(playbackAccount(), RecordKind.BOOK, bookId)
}

/*
 * Adapts a LocalStore to TasteSettings, always under the device account; the store is looked up
 * afresh on each call, and a write counts only when COMMITTED.
 */
package com.talsatix.app.taste

import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.LocalStore
import com.talsatix.shared.store.WriteResult

/** [TasteSettings] backed by the device-scoped settings of a [LocalStore]. */
class StoreTasteSettings(
    private val store: () -> LocalStore,
) : TasteSettings {
    override fun get(key: String): String? = store().setting(AccountId.DEVICE, key)

    override fun put(key: String, value: String): Boolean =
        store().putSetting(AccountId.DEVICE, key, value, false) == WriteResult.COMMITTED
}

/*
 * Adapts a LocalStore to ShowPrefsSettings: reads use setting, while writes pick putShowPrefs or
 * putSetting by key.
 */
@file:JvmName("ShowPrefsStoreKt")

package com.talsatix.app.show

import com.talsatix.shared.show.decodeShowPrefs
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.LocalStore

private const val SHOW_PREFS_KEY_PREFIX = "show.prefs."

fun LocalStore.showPrefsSettings(): ShowPrefsSettings = object : ShowPrefsSettings {
    override fun get(account: AccountId, key: String): String? = setting(account, key)

    override fun put(account: AccountId, key: String, value: String) {
        // For "show.prefs.abc" the id is "abc" and the value is decoded. A bare "show.prefs." or
        // any other key stores the raw string.
        val id = key.removePrefix(SHOW_PREFS_KEY_PREFIX)
        if (id != key && id.isNotEmpty()) putShowPrefs(account, id, decodeShowPrefs(value))
        else putSetting(account, key, value, false)
    }
}

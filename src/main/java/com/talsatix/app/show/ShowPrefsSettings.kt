/*
 * Per-account string storage for show prefs, read and written by ShowPrefsStore; get may return
 * null.
 */
package com.talsatix.app.show

import com.talsatix.shared.store.AccountId

interface ShowPrefsSettings {
    fun get(account: AccountId, key: String): String?

    fun put(account: AccountId, key: String, value: String)
}

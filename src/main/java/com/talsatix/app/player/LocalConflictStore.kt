package com.talsatix.app.player

import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.ConflictChoice
import com.talsatix.shared.store.LocalStore
import com.talsatix.shared.store.PositionKey
import com.talsatix.shared.store.WriteResult
import com.talsatix.shared.sync.ConflictPrompt
import com.talsatix.shared.sync.conflictPromptOf

// ConflictStore backed by the on-device store. Reads the parked conflict at
// call time and hands it to conflictPromptOf; resolve records the user's
// choice in the local store.
class LocalConflictStore(private val store: () -> LocalStore) : ConflictStore {
    override fun promptFor(account: String, key: PositionKey): ConflictPrompt? {
        // Fetch the store once so the conflict and the position come from the same instance.
        val st = store()
        // No parked conflict means no prompt, so null here.
        val conflict = st.conflictOf(AccountId(account), key) ?: return null
        return conflictPromptOf(conflict, st.positionOf(AccountId(account), key.kind, key.id))
    }

    override fun resolve(account: String, key: PositionKey, choice: ConflictChoice): WriteResult =
        store().resolveConflict(AccountId(account), key, choice)
}

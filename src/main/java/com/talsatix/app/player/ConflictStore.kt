package com.talsatix.app.player

import com.talsatix.shared.store.ConflictChoice
import com.talsatix.shared.store.PositionKey
import com.talsatix.shared.store.WriteResult
import com.talsatix.shared.sync.ConflictPrompt

/**
 * Where the player reads and resolves the position conflict for a book.
 */
interface ConflictStore {
    /** The conflict prompt for `(account, key)`, or null when there is none. */
    fun promptFor(
        account: String,
        key: PositionKey,
    ): ConflictPrompt?

    /** Resolves the conflict for `(account, key)` with the chosen side. */
    fun resolve(
        account: String,
        key: PositionKey,
        choice: ConflictChoice,
    ): WriteResult
}

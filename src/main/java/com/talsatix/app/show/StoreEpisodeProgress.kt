/*
 * Reads and writes episode progress in the local store, scoped to the current account. read looks
 * up each id and leaves out ids that have no stored position. mark hands its input straight to
 * recordPosition.
 */
package com.talsatix.app.show

import com.talsatix.shared.store.LocalStore
import com.talsatix.shared.store.PositionInput
import com.talsatix.shared.store.RecordKind
import com.talsatix.shared.store.StoredPosition
import com.talsatix.shared.store.WriteResult
import com.talsatix.shared.store.AccountId

/** Reads/writes progress through the account-scoped store. The account is resolved on each call. */
class StoreEpisodeProgress(private val store: LocalStore, private val account: () -> AccountId) : EpisodeProgress {
    override fun read(episodeIds: List<String>): Map<String, StoredPosition> {
        // The account is resolved once here, so every lookup in one batch uses the same account.
        val who = account()
        return episodeIds.mapNotNull { id -> store.positionOf(who, RecordKind.EPISODE, id)?.let { id to it } }.toMap()
    }

    override fun mark(input: PositionInput): WriteResult = store.recordPosition(account(), input)
}

package com.talsatix.app.playback

import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.QueueTarget
import com.talsatix.shared.player.decodeLastPlayed
import com.talsatix.shared.player.decodePlayable
import com.talsatix.shared.player.queueAccepts
import com.talsatix.shared.player.queueEntryOf
import com.talsatix.shared.player.storedAnchor
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.LocalStore

/**
 * Pure helpers over the persisted User Queue. The store is the cable; the
 * decisions sit here where tests can reach them without a device.
 */
object StoredQueue {

  /** The stored queue as items, junk rows dropped. */
  fun read(store: LocalStore, account: AccountId): List<PlayableItem> =
    store.queue(account).mapNotNull { entry -> decodePlayable(entry.descriptor)?.takeIf(::queueAccepts) }

  /**
   * The `playback.last` item, decoded and gated by [account]. `null` when there
   * isn't one, it can't be decoded, or it belongs to a different account.
   */
  fun lastPlayed(store: LocalStore, account: AccountId): PlayableItem? =
    decodeLastPlayed(store.setting(AccountId.DEVICE, "playback.last"))
      ?.takeIf { it.account == account }
      ?.item

  /**
   * Index to start a stored-queue load at. Only `STORED_EMPTY` carries one;
   * for the other targets the result is -1.
   */
  fun anchor(target: QueueTarget, queued: List<PlayableItem>, last: PlayableItem?): Int =
    if (target == QueueTarget.STORED_EMPTY) storedAnchor(queued, last) else -1

  /** Serialize [list] to the store; returns the lane name. */
  fun write(store: LocalStore, account: AccountId, list: List<PlayableItem>): String =
    store.setQueue(account, list.mapNotNull(::queueEntryOf)).name
}

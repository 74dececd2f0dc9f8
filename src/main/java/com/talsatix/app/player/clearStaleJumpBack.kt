package com.talsatix.app.player

import com.talsatix.shared.player.NowState

/** Clears a tagged item jump-back when the now-playing item changes. */
internal suspend fun clearStaleJumpBack(
    jumpBack: JumpBack,
    now: NowState,
) {
    // An untagged jump-back (null itemId) is kept whatever item plays.
    if (jumpBack.itemId != null && jumpBack.itemId != now.mediaId) {
        jumpBack.clear("ITEM")
    }
}

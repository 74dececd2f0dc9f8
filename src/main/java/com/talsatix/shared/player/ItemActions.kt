/*
 * The item action sheet's rules: what an item is, the actions the sheet can offer, and which of
 * them apply to one item given its kind, the sign-in state and the queue.
 */
package com.talsatix.shared.player

/** What an item sheet is about. */
enum class ItemKind { STATION, SHOW, BOOK, EPISODE, CHAPTER }

/** Every action an item sheet row can carry. */
enum class ItemActionId {
    PLAY_NEXT,
    ADD_TO_QUEUE,
    FAVOURITE,
    UNFAVOURITE,
    FOLLOW,
    UNFOLLOW,
    SHARE,
    DOWNLOAD,
    GO_TO,
    GO_TO_SHOW,
    REMOVE,
    NOT_NOW,
    STOP_AFTER,
    MOVE_NEXT,
    MOVE_UP,
    MOVE_DOWN,
    SAVE,
    UNSAVE,
    PIN,
    UNPIN,
    SUGGEST,
    MARK_PLAYED,
    MARK_UNPLAYED,
}

/** Why an action is shown but can't be used. */
enum class ItemReason { NOT_AVAILABLE, SIGN_IN }

/** A caller's own action [id], unavailable for [reason] when that is set. */
data class ItemExtra(val id: ItemActionId, val reason: ItemReason? = null)

/**
 * The item a sheet is for. [favourite] and [following] are null when the item can't be a
 * favourite or followed here. [extras] are the caller's own actions; [callerShare] and
 * [callerPlayNext] say the caller supplies its own Share or queue rows.
 */
data class ItemTarget(
    val kind: ItemKind,
    val playable: PlayableItem?,
    val title: String,
    val shareUrl: String?,
    val favourite: Boolean?,
    val following: Boolean?,
    val extras: List<ItemExtra>,
    val callerShare: Boolean,
    val callerPlayNext: Boolean,
)

/** One row of the sheet: its [id], whether it can be used, and why not. */
data class ItemAction(val id: ItemActionId, val enabled: Boolean, val reason: ItemReason? = null)

/**
 * The sheet's rows for [target], the common ones first:
 * - Play next and Add to queue for an episode or chapter that has a playable item (or whose
 *   caller queues it); Add to queue is unavailable while the item is in [queuedIds].
 * - Favourite or Unfavourite for a station or book whose membership is known.
 * - Follow or Unfollow for a show whose membership is known.
 * - Share when there is a share URL or the caller shares.
 * Then the caller's extras; Suggest needs an account, so signed out it asks to sign in.
 */
fun itemActions(target: ItemTarget, signedIn: Boolean, queuedIds: Set<String>): List<ItemAction> = buildList {
    val onDemand = target.kind == ItemKind.EPISODE || target.kind == ItemKind.CHAPTER
    val playable = target.playable?.takeUnless { it.kind.isLive }
    if (onDemand && (playable != null || target.callerPlayNext)) {
        add(ItemAction(ItemActionId.PLAY_NEXT, true))
        val queued = playable != null && playable.id in queuedIds
        add(ItemAction(ItemActionId.ADD_TO_QUEUE, !queued, if (queued) ItemReason.NOT_AVAILABLE else null))
    }
    if ((target.kind == ItemKind.STATION || target.kind == ItemKind.BOOK) && target.favourite != null) {
        add(ItemAction(if (target.favourite) ItemActionId.UNFAVOURITE else ItemActionId.FAVOURITE, true))
    }
    if (target.kind == ItemKind.SHOW && target.following != null) {
        add(ItemAction(if (target.following) ItemActionId.UNFOLLOW else ItemActionId.FOLLOW, true))
    }
    if (target.shareUrl != null || target.callerShare) add(ItemAction(ItemActionId.SHARE, true))
    for (extra in target.extras) {
        val reason = extra.reason ?: ItemReason.SIGN_IN.takeIf { extra.id == ItemActionId.SUGGEST && !signedIn }
        add(ItemAction(extra.id, reason == null, reason))
    }
}

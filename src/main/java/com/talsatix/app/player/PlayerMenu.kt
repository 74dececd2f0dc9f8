/*
 * Builds the player's overflow menu as ordered pairs of a group and its rows, driven by flags
 * describing the current item and session. Each group's rows come from its own list; the feedback
 * and queue groups are fixed lists gated by a single flag. Empty groups are dropped, so the order
 * ITEM, PLAYBACK, SHARE, FEEDBACK, QUEUE is kept with gaps.
 */
package com.talsatix.app.player

import com.talsatix.shared.player.GoToKind
import com.talsatix.shared.player.PlayableKind

/**
 * The `...` sheet grouped into cards. Only groups with at least one applicable row are
 * returned.
 */
fun menuGroups(
    kind: PlayableKind?,
    goTo: List<GoToKind>,
    downloadable: Boolean,
    shareable: Boolean,
    shareAt: Boolean,
    reportable: Boolean,
    feedback: Boolean,
    queued: Boolean,
    sound: Boolean = true,
    recordable: Boolean = false,
    bookmarks: Boolean = false,
): List<Pair<MenuGroup, List<MenuRow>>> {
    val item = buildList {
        if (GoToKind.SHOW in goTo) add(MenuRow.GO_TO_SHOW)
        if (GoToKind.EPISODE in goTo) add(MenuRow.GO_TO_EPISODE)
        if (GoToKind.BOOK in goTo) add(MenuRow.GO_TO_BOOK)
        if (GoToKind.STATION in goTo) add(MenuRow.GO_TO_STATION)
        // ADD_BOOKMARK appears for every podcast episode, while BOOKMARKS below also needs
        // bookmarks to be true.
        if (kind == PlayableKind.PODCAST_EPISODE) add(MenuRow.ADD_BOOKMARK)
        if (kind == PlayableKind.PODCAST_EPISODE && bookmarks) add(MenuRow.BOOKMARKS)
        if (downloadable) add(MenuRow.DOWNLOAD)
        if (kind == PlayableKind.RADIO && recordable) add(MenuRow.RECORD)
        if (reportable) add(MenuRow.REPORT)
    }
    val playback = buildList {
        if (sound) add(MenuRow.SOUND)
        // SLEEP is added unconditionally, so the playback group is never filtered out, even when
        // sound is false.
        add(MenuRow.SLEEP)
    }
    val share = buildList {
        if (shareable) add(MenuRow.SHARE)
        if (shareAt) add(MenuRow.SHARE_AT)
    }
    // Example: kind null, goTo empty and every other flag false except the defaulted sound leaves
    // only the PLAYBACK pair, with SOUND and SLEEP.
    return listOf(
        MenuGroup.ITEM to item,
        MenuGroup.PLAYBACK to playback,
        MenuGroup.SHARE to share,
        MenuGroup.FEEDBACK to if (feedback) listOf(MenuRow.MORE_LIKE_THIS, MenuRow.NOT_FOR_ME) else emptyList(),
        MenuGroup.QUEUE to if (queued) listOf(MenuRow.CLEAR_QUEUE) else emptyList(),
    ).filter { it.second.isNotEmpty() }
}

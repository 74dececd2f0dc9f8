/*
 * Tests itemActions, which lists the actions offered for one ItemTarget from its kind, what it
 * carries (a playable item, a share URL, favourite and following flags, extras), whether the user
 * is signed in and which playable ids are queued. Each ItemAction has an id, an enabled flag and
 * an optional reason it is disabled.
 */
package com.talsatix.shared.player

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ItemActionsTest {
    /**
     * Ids come from playableId, so they match the queued ids passed in by the second test.
     */
    private val episode = PlayableItem(playableId(PlayableKind.PODCAST_EPISODE, "e1"), PlayableKind.PODCAST_EPISODE, "E", "https://m/e1")
    private val station = PlayableItem(playableId(PlayableKind.RADIO, "s1"), PlayableKind.RADIO, "S", "https://m/s1")

    /**
     * Fixes the title as "t" and the eighth argument as false, so only the fields under test vary.
     */
    private fun target(
        kind: ItemKind,
        playable: PlayableItem? = null,
        shareUrl: String? = null,
        favourite: Boolean? = null,
        following: Boolean? = null,
        extras: List<ItemExtra> = emptyList(),
        callerPlayNext: Boolean = false,
    ) = ItemTarget(kind, playable, "t", shareUrl, favourite, following, extras, false, callerPlayNext)

    /**
     * Reduces the actions to ids so presence and order can be compared.
     */
    private fun ids(t: ItemTarget, signedIn: Boolean = true, queued: Set<String> = emptySet()) =
        itemActions(t, signedIn, queued).map { it.id }

    @Test
    fun eachKindGetsItsOwnCommonActions() {
        assertEquals(
            listOf(ItemActionId.PLAY_NEXT, ItemActionId.ADD_TO_QUEUE, ItemActionId.SHARE),
            ids(target(ItemKind.EPISODE, episode, shareUrl = "https://site/e1")),
        )
        // favourite true offers UNFAVOURITE and false offers FAVOURITE; the book needs no playable
        // for this.
        assertEquals(listOf(ItemActionId.UNFAVOURITE), ids(target(ItemKind.STATION, station, favourite = true)))
        assertEquals(listOf(ItemActionId.FAVOURITE), ids(target(ItemKind.BOOK, favourite = false)))
        // A show offers FOLLOW from its following flag and ignores favourite.
        assertEquals(listOf(ItemActionId.FOLLOW), ids(target(ItemKind.SHOW, following = false, favourite = true)))
        // A chapter without a playable still gets queue actions when callerPlayNext is set.
        assertEquals(listOf(ItemActionId.PLAY_NEXT, ItemActionId.ADD_TO_QUEUE), ids(target(ItemKind.CHAPTER, callerPlayNext = true)))
        // An episode with nothing set gets no actions.
        assertEquals(emptyList<ItemActionId>(), ids(target(ItemKind.EPISODE)))
    }

    @Test
    fun aQueuedItemCantBeAddedAgainAndSuggestAsksToSignIn() {
        val actions = itemActions(
            target(ItemKind.EPISODE, episode, extras = listOf(ItemExtra(ItemActionId.SUGGEST), ItemExtra(ItemActionId.DOWNLOAD, ItemReason.NOT_AVAILABLE))),
            signedIn = false,
            queuedIds = setOf(episode.id),
        )
        assertEquals(
            listOf(
                ItemAction(ItemActionId.PLAY_NEXT, true),
                ItemAction(ItemActionId.ADD_TO_QUEUE, false, ItemReason.NOT_AVAILABLE),
                ItemAction(ItemActionId.SUGGEST, false, ItemReason.SIGN_IN),
                ItemAction(ItemActionId.DOWNLOAD, false, ItemReason.NOT_AVAILABLE),
            ),
            actions,
        )
    }
}

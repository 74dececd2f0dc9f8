/*
 * Checks the library rules as list functions: bookmarks that replace a nearby one and keep its
 * note, merging guest data into one's own, the change sets a merge yields, saved episodes, the
 * baseline needed before new queue episodes are offered, latest rows, and pinned show order.
 */
package com.talsatix.shared.library

import com.talsatix.shared.catalog.CatalogEpisode
import com.talsatix.shared.catalog.CatalogPodcast
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.PlayableKind
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class LibraryRulesTest {
    private fun item(id: String) = PlayableItem("episode:$id", PlayableKind.PODCAST_EPISODE, "T $id", "https://m/$id.mp3")

    @Test
    fun bookmarksReplaceNearbyKeepTheirNoteAndMergeKeepsOwn() {
        // The note is trimmed and inner runs of spaces collapse to one.
        val first = emptyList<Bookmark>().addBookmark("episode:1", 60_000, "b1", 1).list.editNote("b1", "  a   note ")
        assertEquals("a note", first.single().note)
        // A bookmark 400 ms from an existing one replaces it, taking the new id but keeping the
        // old note; one 2,000 ms away is added instead.
        val again = first.addBookmark("episode:1", 60_400, "b2", 2)
        assertTrue(again.replaced)
        assertEquals(listOf("b2" to "a note"), again.list.map { it.id to it.note })
        assertFalse(again.list.addBookmark("episode:1", 62_000, "b3", 3).replaced)
        // Notes are cut to 280 characters.
        assertEquals(280, "x".repeat(400).cleanNote().length)

        val mine = BookmarkBook(listOf(Bookmark("b1", "episode:1", 1, "mine", 1)))
        val guest = BookmarkBook(listOf(Bookmark("b1", "episode:1", 1, "guest", 1), Bookmark("g2", "episode:2", 5, "", 2)))
        // For the shared id b1 the own note wins, and guest-only g2 is added.
        assertEquals(listOf("mine", ""), mine.mergeBookmarks(guest).bookmarks.map { it.note })
        val changes = mine.bookmarks.bookmarkChanges(mine.mergeBookmarks(guest).bookmarks)
        // Only g2 differs from the own list, so it is the sole upsert.
        assertEquals(listOf("g2"), changes.upserted.map { it.id })
    }

    @Test
    fun savedMergeKeepsEarlierSaveAndChangesNameTheDifference() {
        val mine = listOf(SavedEpisode(item("1"), "Show", 200))
        val guest = listOf(SavedEpisode(item("1"), "Show", 100), SavedEpisode(item("2"), null, 300))
        val merged = mine.mergeSaved(guest)
        // Episode 1 keeps the earlier save time 100, and the list runs newest save first.
        assertEquals(listOf("episode:2" to 300L, "episode:1" to 100L), merged.map { it.item.id to it.savedAtMs })
        // Toggling an episode that is already saved removes it, and the change set lists it as
        // removed.
        val toggled = merged.toggleSaved(SavedEpisode(item("2"), null, 400))
        assertFalse(toggled.isSaved("episode:2"))
        assertEquals(listOf("episode:2"), merged.savedChanges(toggled).removed)
        // Unreadable storage is flagged corrupt, while null reads as an empty list.
        assertTrue(decodeSaved("{oops").corrupt)
        assertEquals(0, decodeSaved(null).value.size)
    }

    @Test
    fun queueSnapshotStartsWithABaselineThenOffersOnlyNewEpisodes() {
        val page = listOf(item("3"), item("2"))
        // With a null baseline nothing is offered, so the first snapshot only records what exists.
        assertEquals(emptyList<PlayableItem>(), newForQueue("p", page, null, emptySet(), emptySet(), emptySet()))
        // With episode 2 in the baseline, only 3 is new.
        val fresh = newForQueue("p", page, setOf("episode:2"), emptySet(), emptySet(), emptySet())
        assertEquals(listOf("episode:3"), fresh.map { it.id })
        // Newer ids go first and the repeated episode 2 appears once.
        assertEquals(listOf("episode:3", "episode:2", "episode:1"), mergeSeen(listOf("episode:2", "episode:1"), listOf("episode:3", "episode:2")))
        // An empty stored string reads as null, the no-baseline case.
        assertNull(decodeSeen(""))
        // Inserting next after index 0 adds 3; b is already queued, so it is not added again and
        // added is 1.
        val (queue, added) = enqueueMany(listOf(item("a"), item("b")), 0, listOf(item("3"), item("b")), com.talsatix.shared.player.QueueWhere.NEXT)
        assertEquals(1, added)
        assertEquals(listOf("episode:a", "episode:3", "episode:b"), queue.map { it.id })
    }

    @Test
    fun latestRowsAndPinnedOrder() {
        // Now is day 100, and every time below is whole days from it.
        val day = 86_400_000L
        val now = 100 * day
        val p1 = CatalogPodcast("p1", "one", "One")
        val p2 = CatalogPodcast("p2", "two", "Two")
        fun latest(p: CatalogPodcast, id: String, at: Long) = LatestEpisode(p, CatalogEpisode(id, id, id), at)
        val all = listOf(latest(p1, "new", now - day), latest(p1, "played", now - 2 * day), latest(p2, "future", now + day), latest(p2, "old", now - 40 * day))
        // Only new remains: played is excluded, future is after now, and old, 40 days back, falls
        // outside the window.
        assertEquals(listOf("new"), latestRows(all, setOf("p1", "p2"), now, setOf("played")).map { it.episode.id })
        // Counts follow the same filter, and p2 has none left so it is absent from the map.
        assertEquals(mapOf("p1" to 1), unplayedByShow(all, setOf("p1", "p2"), now, setOf("played")))

        // Only p2 is followed here, so p1 rows drop and only the fresh episode, published one day
        // before now, remains.
        val merged = mergeLatest(listOf(LatestSlice(p2, listOf(CatalogEpisode("fresh", "f", "F", publishedAt = "1970-04-10T00:00:00Z")))), all, setOf("p2"), now)
        assertEquals(listOf("fresh"), merged.map { it.episode.id })

        val shows = listOf(FollowedShow("p1", null, "One", null), FollowedShow("p2", null, "Two", null), FollowedShow("p3", null, "Three", null))
        // Pins p3 then p2 keep that order ahead of unpinned p1, whose value 5 does not lift it
        // above them.
        val pins = withPin(withPin(emptyList(), "p3", true), "p2", true)
        assertEquals(listOf("p3", "p2", "p1"), orderShows(shows, pins, mapOf("p1" to 5L)).map { it.id })
        assertEquals(listOf("p3"), withPin(pins, "p2", false))
        assertEquals(pins, parsePins(encodePins(pins)))
        // Counts above 99 show as 99+.
        assertEquals("99+", badgeText(120))
    }
}

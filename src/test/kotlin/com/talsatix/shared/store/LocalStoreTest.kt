/*
 * Exercises LocalStore on a temp directory. It checks that data survives a fresh instance, that
 * each account, including DEVICE, sees only its own rows, and the one-time offer to copy DEVICE
 * rows into a signed-in account. It also covers rows that still lack a record, completed-episode
 * lookup by either id form, and the outcome when a write cannot reach the disk.
 */
package com.talsatix.shared.store

import com.talsatix.shared.player.QueueEntry
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class LocalStoreTest {
    @TempDir
    lateinit var dir: File

    private val alice = AccountId("alice")
    private val bob = AccountId("bob")
    /**
     * Builds a record titled "Station <id>", which the library rows later report as their title.
     */
    private fun station(id: String) = SeenRecord(RecordKind.STATION, id, "s-$id", "Station $id", null, "{}")

    @Test
    fun writesSurviveReopening() {
        val store = LocalStore(dir) { 1_000 }
        store.putSetting(AccountId.DEVICE, "search.recent", "[\"jazz\"]", false)
        store.setFavouriteStation(alice, "7", true, "s-7", station("7"))
        store.setQueue(alice, listOf(QueueEntry("episode:1", "{}")))
        store.recordPosition(alice, PositionInput(RecordKind.EPISODE, "1", "show", 42_000, 90_000, false))

        // A second instance on the same directory has no shared memory with the first, so every
        // value below must have come from disk.
        val again = LocalStore(dir)
        assertEquals("[\"jazz\"]", again.setting(AccountId.DEVICE, "search.recent"))
        assertEquals(listOf("Station 7"), again.libraryRows(alice, LibraryList.FAVOURITE_STATION).map { it.title })
        assertEquals(listOf(QueueEntry("episode:1", "{}")), again.queue(alice))
        assertEquals(42_000L, again.positionOf(alice, RecordKind.EPISODE, "1")?.input?.positionMs)
    }

    @Test
    fun eachAccountSeesOnlyItsOwnData() {
        val store = LocalStore(dir)
        store.putSetting(alice, "queue.auto", "0", false)
        store.setSubscription(alice, "p1", true, "show-1", null)
        assertNull(store.setting(bob, "queue.auto"))
        // DEVICE is its own account here, not a fallback for another account's settings.
        assertNull(store.setting(AccountId.DEVICE, "queue.auto"))
        assertEquals(emptyList<Any>(), store.libraryRows(bob, LibraryList.SUBSCRIPTION))
        assertEquals(emptyList<Any>(), store.libraryRows(alice, LibraryList.FAVOURITE_STATION))
    }

    @Test
    fun guestRowsAreOfferedOnceAndCopiedOnAdd() {
        val store = LocalStore(dir)
        store.setFavouriteStation(AccountId.DEVICE, "7", true, "s-7", station("7"))
        store.setFavouriteStation(AccountId.DEVICE, "8", true, "s-8", null)
        store.setFavouriteStation(alice, "8", true, "s-8", null)
        // DEVICE is not offered its own rows.
        assertNull(store.guestOffer(AccountId.DEVICE))
        // Traced: DEVICE holds stations 7 and 8, and alice already has 8, so only one row is new
        // to her.
        assertEquals(GuestOffer(1), store.guestOffer(alice))

        assertEquals(WriteResult.COMMITTED to 1, store.answerGuestOffer(alice, add = true))
        assertEquals(setOf("7", "8"), store.libraryRows(alice, LibraryList.FAVOURITE_STATION).map { it.id }.toSet())
        assertEquals("Station 7", store.readRecord(alice, RecordKind.STATION, "7")?.title)
        assertNull(store.guestOffer(alice))
        // bob holds neither station, so both count.
        assertEquals(GuestOffer(2), store.guestOffer(bob))
        // Declining copies nothing but still settles the offer.
        assertEquals(WriteResult.COMMITTED to 0, store.answerGuestOffer(bob, add = false))
        assertNull(store.guestOffer(bob))
    }

    @Test
    fun rowsWithoutARecordAreUnfilledUntilOneIsStored() {
        val store = LocalStore(dir)
        store.setFavouriteBook(alice, "b1", true, "book-1", null)
        store.setFavouriteStation(alice, "7", true, "s-7", station("7"))
        // Only the book lacks a record; the station was added together with its record.
        assertEquals(listOf(UnfilledRow(RecordKind.BOOK, "b1", "book-1")), store.unfilled(alice, 20))
        store.putSeen(alice, listOf(SeenRecord(RecordKind.BOOK, "b1", "book-1", "Book", null, "{}")))
        assertEquals(emptyList<UnfilledRow>(), store.unfilled(alice, 20))
    }

    @Test
    fun completedEpisodesAcceptMediaIds() {
        val store = LocalStore(dir)
        store.recordPosition(alice, PositionInput(RecordKind.EPISODE, "1", "p", 90_000, 90_000, true))
        store.recordPosition(alice, PositionInput(RecordKind.EPISODE, "2", "p", 10_000, 90_000, false))
        // Episode 1 matches in both the prefixed and the bare form. Episode 2 is only part-played,
        // and "3" has no position at all.
        assertEquals(setOf("episode:1", "1"), store.completedEpisodes(alice, listOf("episode:1", "1", "episode:2", "3")))
    }

    @Test
    fun aWriteThatCannotReachTheDiskIsHeldInMemory() {
        val store = LocalStore(dir)
        // A non-empty directory now sits where alice's file would go, so writing that file fails.
        File(dir, "alice.json").apply { mkdirs(); File(this, "x").writeText("x") }
        // The first failed write is kept in memory and stays readable.
        assertEquals(WriteResult.HELD_IN_MEMORY, store.putSetting(alice, "k", "v", false))
        assertEquals("v", store.setting(alice, "k"))
        // A further write that also cannot reach the disk is reported as DROPPED.
        assertEquals(WriteResult.DROPPED, store.putSetting(alice, "k", "v", false))
    }
}

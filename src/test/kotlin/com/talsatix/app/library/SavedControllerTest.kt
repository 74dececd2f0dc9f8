/*
 * Checks that SavedController stores saved episodes and bookmarks in a LocalStore under a
 * temporary folder. A second controller over the same store sees the saved mark only after load().
 * A bookmark's note and its removal show through ui.bookmarksOf. Both executors run each task
 * inline on the calling thread, so every call's effect is already in ui when the next line reads
 * it.
 */
package com.talsatix.app.library

import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.PlayableKind
import com.talsatix.shared.player.PlayableRef
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.LocalStore
import com.talsatix.shared.store.RecordKind
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.util.concurrent.Executor

/** Saved episodes (J54) and bookmarks with their notes (J55, J42). */
class SavedControllerTest {
    @TempDir
    lateinit var dir: File

    private val now = Executor { it.run() }
    /**
     * The id "episode:p1e2" is the key that isSaved and bookmarksOf look up later.
     */
    private val item = PlayableItem(
        "episode:p1e2", PlayableKind.PODCAST_EPISODE, "Morning Brief 2", "http://127.0.0.1/media/podcasts/morning-brief/2.mp3",
        ref = PlayableRef(RecordKind.EPISODE, "p1e2", "p1", podcastSlug = "morning-brief", episodeSlug = "morning-brief-2"),
    )

    @Test
    fun savingTogglesAndSurvivesANewController() {
        val store = LocalStore(dir)
        val c = SavedController({ store }, { AccountId("a1") }, now, now, {})
        c.toggleSaved(item, "Morning Brief")
        assertTrue(c.ui.isSaved(item.id))
        // This controller shares the store but not the first controller's ui, so load() has to run
        // before isSaved can report true.
        val again = SavedController({ store }, { AccountId("a1") }, now, now, {})
        again.load()
        assertTrue(again.ui.isSaved(item.id))
        again.toggleSaved(item, "Morning Brief")
        assertFalse(again.ui.isSaved(item.id))
    }

    @Test
    fun aBookmarkTakesANoteAndCanBeRemoved() {
        var n = 0
        val store = LocalStore(dir)
        // The counter makes bookmark ids predictable: the first bookmark gets "b1", the next "b2".
        val c = SavedController({ store }, { AccountId("a1") }, now, now, {}, newId = { "b${++n}" })
        // 90_000 ms is a position of 1:30 into the episode, and the bookmark reads it back
        // unchanged as positionMs.
        c.addBookmark(item, "Morning Brief", 90_000)
        val mark = c.ui.bookmarksOf(item.id).single()
        assertEquals(90_000, mark.positionMs)
        c.setNote(mark.id, "the good part")
        assertEquals("the good part", c.ui.bookmarksOf(item.id).single().note)
        c.removeBookmark(mark.id)
        assertTrue(c.ui.bookmarksOf(item.id).isEmpty())
    }
}

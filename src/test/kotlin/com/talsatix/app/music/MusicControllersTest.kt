/*
 * Drives ChartsController and ArtistController against StandIn's transport, with an in-memory
 * cache, inline executors and a clock fixed at 0. Each test reads the controller's ui right after
 * a call returns. One test swaps in a transport that never answers, to reach the OFFLINE state.
 */
package com.talsatix.app.music

import com.talsatix.app.detail.DetailState
import com.talsatix.app.home.MemCache
import com.talsatix.app.home.StandIn
import com.talsatix.app.home.direct
import com.talsatix.app.home.quiet
import com.talsatix.shared.music.ChartKind
import com.talsatix.shared.music.ChartWindow
import com.talsatix.shared.sync.SyncAnswer
import com.talsatix.shared.sync.UnreachableReason
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class MusicControllersTest {
    private val stand = StandIn()

    @AfterEach
    fun stop() = stand.stop()

    @Test
    fun chartsListRankedRowsPerKindAndWindow() {
        val c = ChartsController(MemCache(), stand.transport, direct, direct, direct, { 0L }, quiet, stand.origin)
        c.select(ChartKind.SONGS, ChartWindow.WEEK)
        val page = c.ui(ChartKind.SONGS, ChartWindow.WEEK).value!!
        assertTrue(page.rows.isNotEmpty())
        // Ranks must run 1 to n in row order; with 3 rows the list must be [1, 2, 3].
        assertEquals((1..page.rows.size).toList(), page.rows.map { it.rank })
    }

    @Test
    fun artistPageShowsItsSongsAndAMissingArtistIsNotFound() {
        val c = ArtistController(MemCache(), stand.transport, direct, direct, direct, { 0L }, quiet, stand.origin)
        c.open("nova-lights", null)
        assertEquals(DetailState.OK, c.ui.state)
        assertTrue(c.ui.value!!.songs.isNotEmpty())
        // The same controller reopened on a slug that is not in the data switches its state to
        // NOT_FOUND.
        c.open("nobody-here", null)
        assertEquals(DetailState.NOT_FOUND, c.ui.state)
    }

    @Test
    fun chartsWithoutAnAnswerAreOffline() {
        // Every request answers Unreachable with reason CONNECTION, and the fresh cache holds
        // nothing. select and ui are called without a window, so both use the same default window.
        val c = ChartsController(MemCache(), { SyncAnswer.Unreachable(UnreachableReason.CONNECTION) }, direct, direct, direct, { 0L }, quiet, stand.origin)
        c.select(ChartKind.SONGS)
        assertEquals(DetailState.OFFLINE, c.ui(ChartKind.SONGS).state)
    }
}

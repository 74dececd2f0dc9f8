/*
 * Checks that each view segment keeps its list or grid choice under its own settings key, both
 * when reading and when writing.
 */
package com.talsatix.app.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.runComposeUiTest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

@OptIn(ExperimentalTestApi::class)
class ViewModeTest {
    @Test
    fun eachSurfaceReadsAndWritesItsOwnStoredChoice() = runComposeUiTest {
        // The stored " List " still reads as LIST, so reading tolerates spaces and letter case.
        val settings = MemSettings().apply { values["library.view.books"] = " List " }
        lateinit var books: ViewModeState
        lateinit var shows: ViewModeState
        setContent {
            WithKit(settings = settings) {
                books = rememberViewMode(ViewSegment.BOOKS)
                shows = rememberViewMode(ViewSegment.SHOWS)
            }
        }
        waitForIdle()
        assertEquals(ListMode.LIST, books.mode)
        // With nothing stored for shows, the mode falls back to GRID.
        assertEquals(ListMode.GRID, shows.mode)
        runOnIdle { shows.set(ListMode.LIST) }
        // Writing stores "list" under the shows key only; the books key keeps its raw stored
        // value.
        assertEquals("list", settings.values["library.view.shows"])
        assertEquals(" List ", settings.values["library.view.books"])
    }
}

/*
 * Checks that TextTabs labels each tab as "group, label" with its selected state, and calls back
 * only when a different tab is tapped.
 */
package com.talsatix.app.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

@OptIn(ExperimentalTestApi::class)
class TextTabsTest {
    @Test
    fun onlyATapOnAnotherTabPicksItAndTheSelectionFollows() = runComposeUiTest {
        val picks = mutableListOf<Int>()
        setContent {
            WithKit {
                // The selection lives in remembered state, so the callback's write is what moves
                // the selected mark.
                var selected by remember { mutableIntStateOf(0) }
                TextTabs(listOf("Stations", "Podcasts"), selected, "Library") { picks += it; selected = it }
            }
        }
        // A tap on the tab that is already selected must record nothing.
        onNodeWithContentDescription("Library, Stations").assertIsSelected().performClick()
        onNodeWithContentDescription("Library, Podcasts").assertIsNotSelected().performClick()
        onNodeWithContentDescription("Library, Podcasts").assertIsSelected()
        // Only index 1 is recorded: the earlier tap on the selected Stations tab gave no pick.
        assertEquals(listOf(1), picks)
    }
}

/*
 * Renders RadioGuideScreen with a real controller over the StandIn server and the wall clock, and
 * checks it only through visible text and tags. The filter field narrows the day's shows, and
 * tapping a show opens its sheet. Shown times follow the guide's zone even when the JVM default
 * zone differs. The second test swaps the default zone before composing and puts it back in a
 * finally block, so later tests see the original zone.
 */
package com.talsatix.app.radioguide

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.runComposeUiTest
import com.talsatix.app.home.MemCache
import com.talsatix.app.home.StandIn
import com.talsatix.app.home.direct
import com.talsatix.app.home.quiet
import com.talsatix.app.ui.LocalArtworkLoader
import com.talsatix.app.ui.WithKit
import androidx.compose.runtime.CompositionLocalProvider
import coil3.ImageLoader
import coil3.PlatformContext
import com.talsatix.shared.sync.Reachability
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import java.time.LocalDate
import java.time.format.TextStyle
import java.util.Locale
import java.util.TimeZone

@OptIn(ExperimentalTestApi::class)
class RadioGuideScreenTest {
    private val stand = StandIn()

    @AfterEach
    fun stop() = stand.stop()

    @Test
    fun theDaysShowsFilterAndOpenTheirSheet() = runComposeUiTest {
        val controller = RadioGuideController(MemCache(), stand.transport, direct, direct, direct, { System.currentTimeMillis() }, quiet, stand.origin)
        setContent {
            // A plain loader with no fetcher: artwork stays blank in the test.
            CompositionLocalProvider(LocalArtworkLoader provides ImageLoader(PlatformContext.INSTANCE)) {
                WithKit { RadioGuideScreen(controller, Reachability.ONLINE) }
            }
        }
        // "Jazz at Noon" and "Le Journal" air every day.
        onNodeWithText("Le Journal").assertExists()
        // Filtering by "jazz" drops "Le Journal" but keeps "Jazz at Noon", which the next click
        // relies on.
        onNodeWithTag("browse.filter").performTextInput("jazz")
        onNodeWithText("Le Journal").assertDoesNotExist()
        onNodeWithText("Jazz at Noon").performClick()
        // Only the first "Close" match is checked, which is enough to show that the show's sheet
        // opened.
        onAllNodesWithText("Close").onFirst().assertExists()
    }

    @Test
    fun theShowSheetNamesTheShowAndGivesTheCardsTimes() {
        // A device zone other than the guide's (Europe/Berlin): times follow the guide's.
        val deviceZone = TimeZone.getDefault()
        // The default zone is set before composition starts, so any formatting that falls back to
        // the default zone sees New York.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"))
        try {
            runComposeUiTest {
                val controller = RadioGuideController(MemCache(), stand.transport, direct, direct, direct, { System.currentTimeMillis() }, quiet, stand.origin)
                setContent {
                    CompositionLocalProvider(LocalArtworkLoader provides ImageLoader(PlatformContext.INSTANCE)) {
                        WithKit { RadioGuideScreen(controller, Reachability.ONLINE) }
                    }
                }
                // Tomorrow's noon jazz is still ahead: its card gives the time.
                onNodeWithText(LocalDate.now().plusDays(1).dayOfWeek.getDisplayName(TextStyle.SHORT, Locale.ENGLISH)).performClick()
                onNodeWithText("12:00–13:00").assertExists()
                onNodeWithText("Jazz at Noon").performClick()
                // Two matches each: the card in the day's list and the same show in the open
                // sheet.
                onAllNodesWithText("Jazz at Noon").assertCountEquals(2)
                onAllNodesWithText("12:00–13:00").assertCountEquals(2)
            }
        } finally {
            // The saved zone is restored even when an assertion fails, because the default zone is
            // shared by the whole JVM.
            TimeZone.setDefault(deviceZone)
        }
    }
}

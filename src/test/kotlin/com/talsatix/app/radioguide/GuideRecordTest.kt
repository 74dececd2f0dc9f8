// Recording a guide show through the real program: DesktopApp over the stand-in server, the guide
// opened by link, a show's sheet scheduling one airing with the stand-in recorder.
package com.talsatix.app.radioguide

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.dp
import com.talsatix.app.desktop.DesktopApp
import com.talsatix.app.link.LinkRequest
import com.talsatix.shared.nav.Screen
import com.talsatix.stubs.server.ROUTES
import com.talsatix.stubs.server.Seed
import com.talsatix.stubs.server.StubServer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.io.File
import java.nio.file.Files
import java.time.LocalDate
import java.time.format.TextStyle
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Opts into the experimental Compose test API that runComposeUiTest, waitUntil and the node
 * finders here require.
 */
@OptIn(ExperimentalTestApi::class)
class GuideRecordTest {
    @Test
    fun aShowsAiringIsScheduledFromItsSheet() = runComposeUiTest {
        // J104: tomorrow's "Le Journal" (Paris Info, every day) is scheduled from its sheet.
        val home = Files.createTempDirectory("guide").toFile()
        // Port 0 lets start pick a free port; the port it returns goes into the app's origin.
        val server = StubServer(Seed(File("stubs/seed")), ROUTES)
        val app = DesktopApp("http://127.0.0.1:${server.start(0)}", home)
        try {
            // A fixed 400 by 800 dp box gives the app a phone-sized frame.
            setContent { Box(Modifier.size(400.dp, 800.dp)) { app.Content() } }
            runOnIdle { app.graph.links.post(LinkRequest(Screen.RadioGuide, null)) }
            // Builds the label of tomorrow's day tab: if today is Monday, plusDays(1) gives
            // Tuesday, whose short English name makes "Radio guide, Tue".
            val tomorrow = LocalDate.now().plusDays(1).dayOfWeek.getDisplayName(TextStyle.SHORT, Locale.ENGLISH)
            // The guide loads from the server off the UI thread, so the day tab is waited for
            // rather than clicked at once.
            waitUntil(timeoutMillis = 5_000) { onAllNodes(hasContentDescription("Radio guide, $tomorrow")).fetchSemanticsNodes().isNotEmpty() }
            onNode(hasContentDescription("Radio guide, $tomorrow")).performClick()
            waitUntil(timeoutMillis = 5_000) { onAllNodes(hasText("Le Journal")).fetchSemanticsNodes().isNotEmpty() }
            onNode(hasText("Le Journal")).performClick()
            onNode(hasTestTag("radioguide.schedule")).performClick()
            // Read inside runOnIdle, so the schedule click has been handled before the recorder's
            // list is checked.
            val upcoming = runOnIdle { app.graph.recorder.upcoming }
            assertEquals(
                listOf(Triple("g4", "s4", "${app.graph.origin}/stream/paris-info")),
                upcoming.map { Triple(it.showId, it.stationId, it.streamUrl) },
            )
        } finally {
            app.close()
            // The io executor is given up to five seconds to finish after close, before the server
            // stops and the home directory is deleted.
            app.graph.io.awaitTermination(5, TimeUnit.SECONDS)
            server.stop()
            home.deleteRecursively()
        }
    }
}

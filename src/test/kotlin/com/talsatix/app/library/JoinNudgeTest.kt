// The join nudge (J124) in the program's own frame: signed out, an empty Library segment shows
// the join card, its sign-in button starts the sign-in in the browser and "Create account"
// opens the sign-up page.
package com.talsatix.app.library

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.dp
import com.talsatix.app.desktop.DesktopApp
import com.talsatix.app.ui.RecordingOpener
import com.talsatix.stubs.server.Seed
import com.talsatix.stubs.server.StubServer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.io.File
import java.nio.file.Files

@OptIn(ExperimentalTestApi::class)
class JoinNudgeTest {
    @Test
    fun anEmptySegmentOffersSignInWhichOpensTheBrowser() = runComposeUiTest {
        val server = StubServer(Seed(File("stubs/seed")))
        val opener = RecordingOpener()
        val app = DesktopApp("http://127.0.0.1:${server.start(0)}", Files.createTempDirectory("join").toFile(), opener = opener)
        try {
            app.start()
            setContent { Box(Modifier.size(400.dp, 900.dp)) { app.Content() } }
            onNodeWithTag("tab.library").performClick()
            waitUntil(timeoutMillis = 10_000) { onAllNodes(hasTestTag("library.tab.podcasts")).fetchSemanticsNodes().isNotEmpty() }
            onNodeWithTag("library.tab.podcasts").performClick()
            waitUntil(timeoutMillis = 10_000) { onAllNodes(hasTestTag("join.card")).fetchSemanticsNodes().isNotEmpty() }
            // "Create account" opens the site's sign-up page.
            onNodeWithTag("join.createaccount").performScrollTo().performClick()
            assertEquals(listOf("/signup"), opener.opened)
            onNodeWithTag("join.signin").performScrollTo().performClick()
            waitUntil(timeoutMillis = 10_000) { opener.opened.size == 2 }
        } finally {
            app.close()
            server.stop()
        }
    }
}

// "More on the site" (J139) in the program's frame: the artist page's link opens the artist's page
// of the site through the site opener.
package com.talsatix.app.share

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.dp
import com.talsatix.app.desktop.DesktopApp
import com.talsatix.app.link.LinkRequest
import com.talsatix.app.ui.RecordingOpener
import com.talsatix.shared.nav.Screen
import com.talsatix.stubs.server.Seed
import com.talsatix.stubs.server.StubServer
import com.talsatix.ui.strings.OcStr
import java.io.File
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

@OptIn(ExperimentalTestApi::class)
class OpenOnSiteTest {
    @Test
    fun j139TheArtistPagesSiteLinkOpensItOnTheSite() = runComposeUiTest {
        val server = StubServer(Seed(File("stubs/seed")))
        val opener = RecordingOpener()
        val app = DesktopApp("http://127.0.0.1:${server.start(0)}", Files.createTempDirectory("site").toFile(), opener = opener)
        try {
            setContent { Box(Modifier.size(400.dp, 900.dp)) { app.Content() } }
            runOnIdle { app.graph.links.post(LinkRequest(Screen.Artist("nova-lights"), null)) }
            val more = hasText(app.strings.text(OcStr.station_more_on_site))
            waitUntil(timeoutMillis = 10_000) { onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes().isNotEmpty() }
            onNode(hasScrollToNodeAction()).performScrollToNode(more)
            // The page may still grow after the scroll, so the link is tapped by its action rather than a point.
            onNodeWithText(app.strings.text(OcStr.station_more_on_site)).performSemanticsAction(SemanticsActions.OnClick)
            assertEquals(listOf("/artist/nova-lights"), opener.opened)
        } finally {
            app.close()
            server.stop()
        }
    }
}

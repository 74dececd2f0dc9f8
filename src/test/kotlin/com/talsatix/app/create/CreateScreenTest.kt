// The station form in the program's frame (J142–J144): "+" opens it, the fields and the country
// picker fill the draft, and send reaches the stand-in server's thanks page.
package com.talsatix.app.create

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.dp
import com.talsatix.app.desktop.DesktopApp
import com.talsatix.app.ui.RecordingOpener
import com.talsatix.shared.create.SubmitField
import com.talsatix.stubs.server.Seed
import com.talsatix.stubs.server.StubServer
import com.talsatix.ui.platform.ocCountryName
import com.talsatix.ui.platform.ocDefaultLocaleTag
import java.io.File
import java.nio.file.Files
import org.junit.jupiter.api.Test

@OptIn(ExperimentalTestApi::class)
class CreateScreenTest {
    @Test
    fun j142j143j144PlusOpensTheFormThatIsFilledAndSent() = runComposeUiTest {
        // Each run has its own server on the port start(0) returns, plus a fresh temporary folder;
        // both are closed in the finally block.
        val server = StubServer(Seed(File("stubs/seed")))
        val app = DesktopApp(
            "http://127.0.0.1:${server.start(0)}", Files.createTempDirectory("create").toFile(),
            opener = RecordingOpener(),
        )
        // True once at least one node with the tag is in the semantics tree; used in waits, since
        // the form's fields show only after it opens.
        fun shows(tag: String) = onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty()
        // Field tags are built from SubmitField.wire, so renaming a wire value changes the tag;
        // the field is scrolled into view and its whole text replaced.
        fun type(field: SubmitField, text: String) =
            onNodeWithTag("create.field.${field.wire}").performScrollTo().performTextReplacement(text)
        try {
            setContent { Box(Modifier.size(400.dp, 900.dp)) { app.Content() } }
            // The top bar's create action opens the form.
            onNodeWithTag("topbar.create").performClick()
            waitUntil(timeoutMillis = 5_000) { shows("create.field.name") }
            type(SubmitField.NAME, "Harbour Radio")
            type(SubmitField.STREAM, "https://streams.example.net/harbour")
            type(SubmitField.SUBMITTER_EMAIL, "me@example.org")
            // No country yet: not sendable.
            onNodeWithTag("create.submit").performScrollTo().assertIsNotEnabled()
            // The country is picked by the name ocCountryName gives for DE in the default locale
            // tag, so the label matches whatever locale the JVM runs in. The match also needs a
            // click action, so only clickable entries can be chosen.
            onNodeWithTag("create.country").performScrollTo().performClick()
            onNode(hasContentDescription(ocCountryName(ocDefaultLocaleTag(), "DE")).and(hasClickAction()))
                .performScrollTo().performClick()
            // Once a country is set the button is enabled, and the click sends the draft to the
            // server.
            onNodeWithTag("create.submit").performScrollTo().assertIsEnabled().performClick()
            // The sent view shows only after the server has answered, so the wait is longer than
            // the form's.
            waitUntil(timeoutMillis = 10_000) { shows("create.sent") }
        } finally {
            app.close()
            server.stop()
        }
    }
}

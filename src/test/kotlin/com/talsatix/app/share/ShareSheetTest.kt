/*
 * Shows ShareSheet inside WithKit with a RecordingOpener and records what its callbacks receive.
 * Copy passes the bare URL to onCopy. The email target opens one mailto link that carries the URL
 * encoded as a URI component. Each of the two actions closes the sheet.
 */
package com.talsatix.app.share

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.talsatix.app.ui.RecordingOpener
import com.talsatix.app.ui.WithKit
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

@OptIn(ExperimentalTestApi::class)
class ShareSheetTest {
    @Test
    fun copyHandsOverTheBareLinkAndATargetOpensItsComposeUrlThenCloses() = runComposeUiTest {
        val opener = RecordingOpener()
        val copied = mutableListOf<String>()
        var dismissed = 0
        val url = "https://site.example/radio/spree-jazz"
        setContent {
            WithKit(opener = opener) {
                ShareSheet("Spree Jazz", url, onCopy = { copied += it }, onDismiss = { dismissed++ })
            }
        }
        onNodeWithTag("share.copy").performClick()
        assertEquals(listOf(url), copied)
        onNodeWithTag("share.target.email").performClick()
        // Two dismissals, one from the copy and one from the email target.
        assertEquals(2, dismissed)
        assertEquals(1, opener.opened.size)
        assertTrue(opener.opened[0].startsWith("mailto:"))
        // The link must hold uriComponent(url) rather than the raw URL, so the slashes and colon
        // arrive encoded.
        assertTrue(opener.opened[0].contains(uriComponent(url)))
    }
}

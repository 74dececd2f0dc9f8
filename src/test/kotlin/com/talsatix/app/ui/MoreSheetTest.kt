/*
 * Tests MoreSheet on its own, inside WithKit in a 400 by 700 dp box. Every callback appends a line
 * tagged with its kind to opened, so each row's route can be checked: a screen, a tab, an app page
 * or a site path. The first test also checks that a row dismisses the sheet. The second checks
 * that a signed-out sheet hides the account rows and that the legal rows appear only once their
 * toggle row is tapped.
 */
package com.talsatix.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.dp
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.nav.Tab
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test

@OptIn(ExperimentalTestApi::class)
class MoreSheetTest {
    @Test
    fun aRowClosesTheSheetAndOpensItsTargetByKind() = runComposeUiTest {
        // onDismiss clears this flag and the sheet is composed only while it is true, so a
        // dismissed sheet leaves composition.
        var open by mutableStateOf(true)
        val opened = mutableListOf<String>()
        // reopen composes the sheet again and waits, so the next row exists before it is tapped.
        fun reopen() { open = true; waitForIdle() }
        setContent {
            Box(Modifier.size(400.dp, 700.dp)) {
                WithKit {
                    // Signed in, so the account rows such as studio are offered.
                    if (open) MoreSheet(
                        signedIn = true,
                        onScreen = { opened += "screen:${it::class.simpleName}" },
                        onTab = { opened += "tab:${it.name}" },
                        onPage = { opened += "page:$it" },
                        onSite = { opened += "site:$it" },
                        onDismiss = { open = false },
                    )
                }
            }
        }
        // The rows can lie below the 700 dp box, so each one is scrolled to before it is clicked.
        onNodeWithTag("more.charts").performScrollTo().performClick()
        waitForIdle()
        // Picking a row has to call onDismiss as well as route the target.
        assertFalse(open)
        reopen()
        onNodeWithTag("more.search").performScrollTo().performClick()
        reopen()
        onNodeWithTag("more.studio").performScrollTo().performClick()
        reopen()
        onNodeWithTag("more.help").performScrollTo().performClick()
        // Charts is a screen, search is a tab, studio is a site path and help is an app page,
        // recorded in tap order.
        assertEquals(
            listOf("screen:${Screen.Charts::class.simpleName}", "tab:${Tab.SEARCH.name}", "site:/studio", "page:/help"),
            opened,
        )
    }

    @Test
    fun accountRowsNeedASessionAndLegalRowsWaitForTheirToggle() = runComposeUiTest {
        setContent {
            Box(Modifier.size(400.dp, 700.dp)) {
                WithKit {
                    // Positional arguments: signed out, then five callbacks that do nothing.
                    MoreSheet(false, {}, {}, {}, {}, {})
                }
            }
        }
        // Studio needs a session, and terms stays hidden until the legal toggle opens it.
        onNodeWithTag("more.studio").assertDoesNotExist()
        onNodeWithTag("more.terms").assertDoesNotExist()
        onNodeWithTag("more.legal").performScrollTo().performClick()
        waitForIdle()
        onNodeWithTag("more.terms").assertExists()
    }
}

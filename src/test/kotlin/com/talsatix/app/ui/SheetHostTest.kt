/*
 * Stacks two OcBottomSheets in a phone-sized box under WithKit, whose sheet host draws them. The
 * test checks that only the top sheet is exposed to semantics and input, that tapping its scrim
 * dismisses it, and that a downward swipe on the remaining sheet dismisses that one too.
 */
package com.talsatix.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.unit.dp
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

@OptIn(ExperimentalTestApi::class)
class SheetHostTest {
    @Test
    fun onlyTheTopSheetTakesInputAndADragDownClosesIt() = runComposeUiTest {
        // Each flag is cleared by its sheet's onDismissRequest and decides whether that sheet is
        // composed at all.
        var lower by mutableStateOf(true)
        var upper by mutableStateOf(true)
        setContent {
            // A phone-sized window, where sheets rise from the bottom.
            Box(Modifier.size(360.dp, 720.dp)) {
                WithKit {
                    if (lower) OcBottomSheet(onDismissRequest = { lower = false }, title = "Lower") { Text("lower body") }
                    // Composed after the lower sheet, so it is the top one.
                    if (upper) OcBottomSheet(onDismissRequest = { upper = false }, title = "Upper") { Text("upper body") }
                }
            }
        }
        // The covered sheet exposes nothing, so the one scrim found is the top one's.
        onNodeWithText("lower body").assertDoesNotExist()
        // onNodeWithTag fails unless exactly one node matches, so this click also checks that only
        // one scrim is exposed.
        onNodeWithTag("sheet.scrim").performClick()
        waitForIdle()
        // Only the top sheet's onDismissRequest ran; the lower sheet is still open and now
        // exposed.
        assertFalse(upper)
        assertTrue(lower)
        onNodeWithText("upper body").assertDoesNotExist()
        onNodeWithText("lower body").assertExists()
        // The swipe lands on the only sheet left, so its own dismiss request clears lower.
        onNodeWithTag("sheet.root").performTouchInput { swipeDown() }
        waitForIdle()
        assertFalse(lower)
        onNodeWithText("lower body").assertDoesNotExist()
    }
}

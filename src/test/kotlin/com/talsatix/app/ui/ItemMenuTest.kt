/*
 * Composes one ItemMenuButton for an episode, with a menu host that records what its queue
 * callback receives. The host's opener is provided through LocalItemMenu and its sheet is drawn
 * beside the button. The test taps two sheet rows by their English text and checks the place each
 * one queues to.
 */
package com.talsatix.app.ui

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.talsatix.shared.player.ItemKind
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.PlayableKind
import com.talsatix.shared.player.QueueWhere
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

@OptIn(ExperimentalTestApi::class)
class ItemMenuTest {
    /**
     * The id ep1 is what the callback records, and the title feeds the button's description "More
     * options for Episode One".
     */
    private val item = PlayableItem("ep1", PlayableKind.PODCAST_EPISODE, "Episode One", "https://media.example/ep1.mp3")

    @Test
    fun theRowButtonOpensTheSheetAndItsRowsQueueTheItemWhereAsked() = runComposeUiTest {
        val queued = mutableListOf<Pair<String, QueueWhere>>()
        setContent {
            WithKit {
                // The trailing lambda ignores its third argument and records only the item's id
                // and the requested place.
                val host = rememberItemMenuHost(null, NoDetailSlots) { i, where, _ -> queued += i.id to where }
                // The button finds the opener through this local; host.Sheet draws whatever the
                // opener asked for.
                CompositionLocalProvider(LocalItemMenu provides host.opener) {
                    ItemMenuButton(itemMenuRequest(ItemKind.EPISODE, item, "Episode One"))
                    host.Sheet()
                }
            }
        }
        onNodeWithContentDescription("More options for Episode One").performClick()
        onNodeWithText("Play next").performClick()
        // A tapped row closes the sheet, so the button has to be tapped again before the second
        // row can be reached.
        onNodeWithText("Play next").assertDoesNotExist()
        onNodeWithContentDescription("More options for Episode One").performClick()
        onNodeWithText("Add to Up Next").performClick()
        // The two taps record, in order, NEXT for "Play next" and END for "Add to Up Next", both
        // for ep1.
        assertEquals(listOf("ep1" to QueueWhere.NEXT, "ep1" to QueueWhere.END), queued)
    }
}

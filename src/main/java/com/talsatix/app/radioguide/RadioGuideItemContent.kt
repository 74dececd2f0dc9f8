/*
 * Draws the guide card at a list index as a GuideCardRow, reading the current time from the shared
 * clock state.
 */
package com.talsatix.app.radioguide

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

private class RadioGuideItemContent(private val items: List<GuideCard>, private val shown: Int, private val openIdDelegate: MutableState<String?>, private val nowDelegate: MutableLongState) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val card = items[index]
        val now = nowDelegate.longValue
        // Keyed on the state and the card, so the handler is reused across recompositions; a click
        // stores the card's entry id as the open id.
        val onOpen = remember(openIdDelegate, card) {
            { openIdDelegate.value = card.entry.id } as () -> Unit
        }
        GuideCardRow(card = card, shown = shown, now = now, onOpen = onOpen)
    }
}

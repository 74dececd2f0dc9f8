package com.talsatix.app.player

import androidx.compose.runtime.MutableLongState
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

private fun liveStatusGet(ms: MutableLongState): Long = ms.longValue

/**
 * Writing longValue makes every composable that read this state recompose.
 */
private fun liveStatusSet(ms: MutableLongState, value: Long) {
    ms.longValue = value
}

private fun sleepValueGet(tick: MutableLongState): Long = tick.longValue

private fun sleepValueSet(tick: MutableLongState, value: Long) {
    tick.longValue = value
}

/**
 * Sets the text screen readers announce for this node; the compact variant below assigns the same
 * string the same way.
 */
private fun onAirSpokenSemantics(spoken: String, clearAndSetSemantics: SemanticsPropertyReceiver) {
    clearAndSetSemantics.contentDescription = spoken
}

private fun compactOnAirSpokenSemantics(spoken: String, clearAndSetSemantics: SemanticsPropertyReceiver) {
    clearAndSetSemantics.contentDescription = spoken
}

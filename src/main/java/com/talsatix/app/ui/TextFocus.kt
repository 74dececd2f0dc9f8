package com.talsatix.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged

/**
 * The sink that editable text fields report their focus to. Default `null`:
 * with no provider, nothing is reported.
 */
val LocalTextFocus: ProvidableCompositionLocal<TextFocusSink?> = staticCompositionLocalOf { null }

/**
 * Apply to every editable text field. Reports the field's focus to
 * [LocalTextFocus]'s sink; without a sink the modifier is returned unchanged.
 *
 * Also clears the field's entry in the sink when the field leaves composition,
 * so a focused field that disappears does not stay reported as focused.
 */
@Composable
fun Modifier.reportTextFocus(): Modifier {
    val sink = LocalTextFocus.current
    // One identity per call site: a recompose must not read as a focus flap.
    val owner = androidx.compose.runtime.remember { Any() }
    // Keyed on the sink too: if the provided sink changes, the old one is told this field is
    // unfocused before the new one starts receiving.
    androidx.compose.runtime.DisposableEffect(owner, sink) {
        // With no sink there is nothing to clear.
        onDispose { sink?.set(owner, false) }
    }
    return if (sink == null) this else onFocusChanged { sink.set(owner, it.isFocused) }
}

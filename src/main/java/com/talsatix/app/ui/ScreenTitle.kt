package com.talsatix.app.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable

import com.talsatix.ui.icons.OcIcon

val LocalTitleSink = compositionLocalOf<(String?) -> Unit> { {} }

val LocalBarActionSink = compositionLocalOf<(BarAction?) -> Unit> { {} }

val LocalTopSignal = compositionLocalOf { TopSignal() }

/**
 * Null or blank names, such as "  ", use the fallback.
 */
fun titleSource(published: String?, fallback: String): ShownTitle =
    if (published.isNullOrBlank()) ShownTitle(TitleSource.FALLBACK, fallback)
    else ShownTitle(TitleSource.NAME, published)

/**
 * Publishes this destination's top-bar [name] to the shell, and clears it with null on dispose.
 */
@Composable
fun PublishTitle(name: String?) {
    val sink = LocalTitleSink.current
    // A changed name disposes first, sending null, then publishes the new name.
    DisposableEffect(sink, name) {
        sink(name)
        onDispose { sink(null) }
    }
}

/** Publishes this destination's icon action; `shown` gates it, and the null on dispose clears it. */
@Composable
fun PublishBarAction(
    shown: Boolean,
    icon: OcIcon,
    label: String,
    testId: String,
    state: String? = null,
    onClick: () -> Unit,
) {
    val sink = LocalBarActionSink.current
    // The action calls the latest onClick, so a new lambda each recomposition does not re-run the
    // effect.
    val latestOnClick = rememberUpdatedState(onClick)
    DisposableEffect(sink, shown, icon, label, testId, state) {
        sink(if (!shown) null else BarAction(icon, label, testId, state) { latestOnClick.value() })
        onDispose { sink(null) }
    }
}

/** Whether the tick has moved past the last one handled, and should therefore fire. */
fun isNewTick(handled: Int, tick: Int): Boolean = tick != handled

/**
 * Runs [onNew] when the top signal's tick moves past the last one this screen handled.
 * The last-handled tick is kept with [rememberSaveable].
 */
@Composable
private fun TopTick(onNew: suspend () -> Unit) {
    val signal = LocalTopSignal.current
    // Starts at the current tick so a first composition never scrolls, and survives recreation so
    // an already handled tick is not replayed.
    val handled = rememberSaveable { mutableIntStateOf(signal.tick) }
    val tick = signal.tick
    LaunchedEffect(tick) {
        // Any change fires, not just an increase, so a tick that restarts lower still counts.
        if (isNewTick(handled.intValue, tick)) {
            handled.intValue = tick
            onNew()
        }
    }
}

/** Scrolls [state] to the top when the top signal ticks. */
@Composable
fun ScrollToTopOn(state: LazyListState) {
    TopTick { state.animateScrollToItem(0) }
}

@Composable
fun ScrollToTopOn(state: ScrollState) {
    TopTick { state.animateScrollTo(0) }
}

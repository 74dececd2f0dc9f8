package com.talsatix.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder

import com.talsatix.shared.nav.NavState
import com.talsatix.shared.nav.kindOf
import com.talsatix.ui.log.UiLog

// Remembers a FrameNav whose nav stack survives recreation through its
// encoded form; `beforeGo` is always read at its latest value.
@Composable
fun rememberFrameNav(beforeGo: (NavState) -> Unit = {}): FrameNav {
  val holder = rememberSaveableStateHolder()
  val latest = rememberUpdatedState(beforeGo)
  // Reading through the updated state lets a FrameNav restored by the saver, which is built only
  // once, still call the newest beforeGo.
  val forward: (NavState) -> Unit = { n -> latest.value(n) }
  val frame = rememberSaveable(
    saver = listSaver(
      save = { it.nav.encode() },
      restore = { FrameNav(NavState.decode(it), forward) },
    ),
  ) { FrameNav(NavState.initial(), forward) }
  // The state holder is not part of the saved form, so it is reassigned on every composition,
  // including right after a restore.
  frame.holder = holder
  return frame
}

// Resolves the title shown for the current screen; screens that publish
// a name log the title's source whenever the entry or source changes.
@Composable
fun frameTitle(frame: FrameNav): ShownTitle {
  val current = frame.nav.current
  val key = frame.nav.currentKey
  val shown = shownTitle(current, frame.titles[key])
  if (publishesName(current)) {
    // Keyed on entry and source, so it logs once per change rather than on every recomposition.
    LaunchedEffect(key, shown.source) { UiLog.i("OcNav", "title kind=${kindOf(current)} source=${shown.source.name}") }
  }
  return shown
}

package com.talsatix.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.talsatix.shared.nav.NavState
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.nav.Tab
import com.talsatix.shared.nav.kindOf
import com.talsatix.ui.log.UiLog

/**
 * Navigation host: the [NavState] model, the per-[Tab] TOP refresh signal, the
 * per-screen title / bar-action sinks, and per-entry state save/release — each [Entry]
 * is retained by its key, and `removeState` fires when [droppedKeys] reports an entry
 * removed.
 */
@Stable
class FrameNav(
    initial: NavState,
    /**
     * Called just before each navigation (push/back/select) with the prospective
     * state. Defaults to a no-op.
     */
    private val beforeGo: (NavState) -> Unit = {},
) {
    /** Backed by `mutableStateOf` so a replaced nav state recomposes its readers. */
    var nav: NavState by mutableStateOf(initial)
        private set

    /** Entry key → screen-chosen title; released when the entry is dropped. */
    val titles: SnapshotStateMap<String, String> = mutableStateMapOf()

    /**
     * Entry key → the bound screen's bar action; released when the entry is dropped.
     * A screen supplies it through [LocalBarActionSink].
     */
    val barActions: SnapshotStateMap<String, BarAction> = mutableStateMapOf()

    /** Per-tab refresh signal, ticked when a tab tap resolves to TOP. */
    val tops: Map<Tab, TopSignal> = Tab.entries.associateWith { TopSignal() }

    /**
     * Owns per-entry saved state; created on the first composition of [Entry].
     * A plain field rather than snapshot state: nothing renders off it.
     */
    internal var holder: SaveableStateHolder? = null

    /** Replaces the nav state; keys reported by [droppedKeys] are released first. */
    fun go(next: NavState) {
        // Keys removed by the transition are released before `nav` is replaced, so saved state,
        // titles and bar actions of dropped entries do not outlive them.
        val dropped = droppedKeys(nav.entryKeys(), next.entryKeys())
        dropped.forEach {
            holder?.removeState(it)
            titles.remove(it)
            barActions.remove(it)
        }
        if (dropped.isNotEmpty()) UiLog.i("OcNav", "drop n=${dropped.size}")
        // Runs while `nav` still holds the old state, so the callback can compare it with `next`.
        beforeGo(next)
        nav = next
    }

    /**
     * Push [screen] onto the active tab's stack. Returns false (a no-op) for
     * [Screen.PlayStation] and [Screen.UpNext], and when the push leaves the state unchanged.
     */
    fun push(screen: Screen): Boolean {
        if (screen is Screen.PlayStation || screen == Screen.UpNext) return false
        val next = nav.push(screen)
        // A push that yields an equal state neither logs nor navigates, and reports false.
        if (next == nav) return false
        UiLog.i("OcNav", "push kind=${kindOf(screen)} depth=${next.depth}")
        go(next)
        return true
    }

    /** Pop within the active tab; at its root the back falls through (returns false). */
    fun back(): Boolean {
        val next = nav.back() ?: return false
        // Read before `go`, so this logs the kind of the screen being popped, not the one
        // revealed.
        UiLog.i("OcNav", "back kind=${kindOf(nav.current)} depth=${next.depth}")
        go(next)
        return true
    }

    // Uses the same `nav.back()` as `back`, so this is true exactly when `back` would navigate.
    val canGoBack: Boolean get() = nav.back() != null

    /**
     * Activate [tab], applying the [tabTap] contract. On TOP nothing navigates; the
     * tab's [TopSignal.tick] is incremented instead.
     */
    fun tap(tab: Tab) {
        when (tabTap(current = nav.tab, tapped = tab, depth = nav.depth)) {
            TabTap.SELECT -> {
                UiLog.i("OcNav", "tab=${tab.name} from=${nav.tab.name}")
                go(nav.select(tab))
            }
            TabTap.POP -> {
                val next = nav.select(tab)
                // Computed before `go`; `nav.depth` is still the pre-pop depth, e.g. depth 3 to 1
                // logs popped=2.
                UiLog.i("OcNav", "reselect tab=${tab.name} popped=${nav.depth - next.depth}")
                go(next)
            }
            TabTap.TOP -> {
                UiLog.i("OcNav", "top tab=${tab.name}")
                // TOP leaves `nav` untouched, so no entries are dropped; readers of the tick react
                // instead.
                tops.getValue(tab).let { it.tick += 1 }
            }
        }
    }

    /** Renders the current screen in a retained entry bound to its key, with the sinks bound. */
    @Composable
    fun Entry(content: @Composable (Screen, entryKey: String) -> Unit) {
        // Stored on the field so `go` can call `removeState` outside composition.
        val h = holder ?: rememberSaveableStateHolder().also { holder = it }
        val key = nav.currentKey
        // Sinks bound to this entry's key; a null value clears the entry's title / action.
        val sink = remember(key) {
            { t: String? ->
                if (t == null) titles.remove(key) else titles[key] = t
                // Makes the lambda's type `(String?) -> Unit`; the if/else alone is not typed
                // Unit.
                Unit
            }
        }
        val actionSink = remember(key) {
            { a: BarAction? ->
                if (a == null) barActions.remove(key) else barActions[key] = a
                Unit
            }
        }
        // Keying saveable state by the entry key lets `removeState` in `go` discard exactly that
        // entry's state.
        h.SaveableStateProvider(key) {
            CompositionLocalProvider(
                LocalBarActionSink provides actionSink,
                LocalTitleSink provides sink,
                LocalTopSignal provides tops.getValue(nav.tab),
            ) { content(nav.current, key) }
        }
    }
}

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

/*
 * The frame's navigation model: one stack of entries per tab, the active tab, and the rules for
 * push, back, tab select, site sections and links; encoded to strings to survive recreation.
 */
package com.talsatix.shared.nav

import com.talsatix.shared.search.SearchTab
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** One stack entry: a [screen] and the [key] its saved state is held under. */
data class NavEntry(val key: String, val screen: Screen)

/**
 * Immutable navigation state. Each tab has its own stack whose first entry is the tab's root;
 * [depth] is the active stack's size (1 at the root).
 */
data class NavState(
    val tab: Tab,
    private val stacks: Map<Tab, List<NavEntry>>,
) {
    private val stack: List<NavEntry> get() = stacks[tab] ?: listOf(rootOf(tab))

    /** The screen on top of the active tab. */
    val current: Screen get() = stack.last().screen

    /** The key of the entry on top of the active tab. */
    val currentKey: String get() = stack.last().key

    /** The active stack's size: 1 at a tab root. */
    val depth: Int get() = stack.size

    /** Every live entry's key, across all tabs. */
    fun entryKeys(): Set<String> =
        Tab.entries.flatMapTo(LinkedHashSet()) { t -> (stacks[t] ?: listOf(rootOf(t))).map { it.key } }

    /** [screen] on top of the active tab; pushing the current screen again changes nothing. */
    fun push(screen: Screen): NavState = when {
        screen == current -> this
        screen is Screen.Root -> select(screen.tab)
        else -> copy(stacks = with(tab, stack + NavEntry(newKey(), screen)))
    }

    /** The active tab one entry down, or null at its root (the back falls through). */
    fun back(): NavState? =
        if (stack.size > 1) copy(stacks = with(tab, stack.dropLast(1))) else null

    /** Another tab keeps its stack; the active tab pops back to its root. */
    fun select(target: Tab): NavState =
        if (target != tab) copy(tab = target) else copy(stacks = with(tab, listOf(stack.first())))

    /** A site section opens its tab at the root. */
    fun openSection(section: SiteSection): NavState = atRoot(section.tab)

    /**
     * A link: a tab root opens that tab at its root; a screen already in the active stack is
     * returned to (the entries above it go); any other screen is pushed.
     */
    fun openLink(screen: Screen): NavState {
        if (screen is Screen.Root) return atRoot(screen.tab)
        val at = stack.indexOfFirst { it.screen == screen }
        return if (at >= 0) copy(stacks = with(tab, stack.take(at + 1))) else push(screen)
    }

    // One past the highest live key: a key comes back only after its entry (and its state) is gone.
    private fun newKey(): String =
        "e" + ((stacks.values.flatten().maxOfOrNull { it.key.removePrefix("e").toIntOrNull() ?: -1 } ?: -1) + 1)

    private fun atRoot(t: Tab): NavState = copy(tab = t, stacks = stacks - t)

    // A stack back at its root is dropped from the map, so equal navigation compares equal.
    private fun with(t: Tab, entries: List<NavEntry>): Map<Tab, List<NavEntry>> =
        if (entries.size <= 1) stacks - t else stacks + (t to entries)

    /** The state as strings: the tab, then one JSON array per stacked entry (tab, key, kind, args). */
    fun encode(): List<String> = buildList {
        add(tab.name)
        for (t in Tab.entries) for (e in stacks[t].orEmpty()) {
            add(JsonArray(listOf(t.name, e.key, kindOf(e.screen)).map { JsonPrimitive(it) } + argsOf(e.screen)).toString())
        }
    }

    companion object {
        /** Every tab at its root, on [Tab.WAVES]. */
        fun initial(): NavState = NavState(Tab.WAVES, emptyMap())

        /** The state [encode] gave; a part that does not read back is left out. */
        fun decode(saved: List<String>): NavState {
            val tab = saved.getOrNull(0)?.let { n -> Tab.entries.firstOrNull { it.name == n } }
                ?: return initial()
            val stacks = LinkedHashMap<Tab, MutableList<NavEntry>>()
            for (line in saved.drop(1)) {
                val parts = runCatching { Json.parseToJsonElement(line).jsonArray.map { it.jsonPrimitive.contentOrNull } }
                    .getOrNull() ?: continue
                val t = Tab.entries.firstOrNull { it.name == parts.getOrNull(0) } ?: continue
                val key = parts.getOrNull(1) ?: continue
                val screen = screenOf(parts.getOrNull(2), parts.drop(3)) ?: continue
                stacks.getOrPut(t) { mutableListOf() }.add(NavEntry(key, screen))
            }
            // A stack must start at its tab's root to be kept.
            val valid = stacks.filter { (t, s) -> s.size > 1 && s.first().screen == Screen.Root(t) }
            return NavState(tab, valid)
        }
    }
}

private fun rootOf(tab: Tab) = NavEntry("root-${tab.name}", Screen.Root(tab))

private fun argsOf(s: Screen): List<JsonPrimitive> = when (s) {
    is Screen.Root -> listOf(s.tab.name)
    is Screen.Results -> listOf(s.query, s.tab.name)
    is Screen.Book -> listOf(s.slug)
    is Screen.Genre -> listOf(s.slug)
    is Screen.Country -> listOf(s.id, s.name)
    is Screen.Network -> listOf(s.slug)
    is Screen.Show -> listOf(s.slug)
    is Screen.Episode -> listOf(s.podcastSlug, s.episodeSlug)
    is Screen.Transcript -> listOf(s.podcastSlug, s.episodeSlug)
    is Screen.Artist -> listOf(s.slug, s.song)
    is Screen.Collection -> listOf(s.slug)
    is Screen.Clip -> listOf(s.code)
    is Screen.Page -> listOf(s.path)
    // Never stacked (the frame starts the station instead); kept without its hint.
    is Screen.PlayStation -> listOf(s.slug)
    else -> emptyList()
}.map { if (it == null) JsonNull else JsonPrimitive(it) }

private val objects: Map<String, Screen> = listOf(
    Screen.UpNext, Screen.Notifications, Screen.Create, Screen.Devices, Screen.Preferences,
    Screen.Account, Screen.Surf, Screen.Radio, Screen.Nearby, Screen.Genres, Screen.Locations,
    Screen.PodcastHub, Screen.AudiobookHub, Screen.Charts, Screen.RadioGuide, Screen.Collections,
).associateBy(::kindOf)

private fun screenOf(kind: String?, a: List<String?>): Screen? {
    objects[kind]?.let { return it }
    val first = a.getOrNull(0) ?: return null
    val second = a.getOrNull(1)
    return when (kind) {
        "ROOT" -> Tab.entries.firstOrNull { it.name == first }?.let { Screen.Root(it) }
        "RESULTS" -> SearchTab.entries.firstOrNull { it.name == second }?.let { Screen.Results(first, it) }
        "BOOK" -> Screen.Book(first)
        "GENRE" -> Screen.Genre(first)
        "COUNTRY" -> second?.let { Screen.Country(first, it) }
        "NETWORK" -> Screen.Network(first)
        "SHOW" -> Screen.Show(first)
        "EPISODE" -> second?.let { Screen.Episode(first, it) }
        "TRANSCRIPT" -> second?.let { Screen.Transcript(first, it) }
        "ARTIST" -> Screen.Artist(first, second)
        "COLLECTION" -> Screen.Collection(first)
        "CLIP" -> Screen.Clip(first)
        "PAGE" -> Screen.Page(first)
        "PLAY_STATION" -> Screen.PlayStation(first)
        else -> null
    }
}

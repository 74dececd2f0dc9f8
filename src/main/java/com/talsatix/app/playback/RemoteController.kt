// What the remote and media-key buttons (car, headset, keyboard) do for each kind of item, kept in
// the device settings.
package com.talsatix.app.playback

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.talsatix.shared.player.PlayableKind
import com.talsatix.ui.platform.DeviceSettings
import java.util.concurrent.Executor

/** One thing the next/previous buttons of a remote can do. */
enum class RemoteAction(val wire: String) {
    /** Step through the favourite stations. */
    FAVOURITES("favourites"),
    /** Step through the recently played stations. */
    RECENTS("recents"),
    /** The buttons do nothing. */
    OFF("off"),
    /** Skip back or forward by the skip lengths. */
    SKIP("skip"),
    /** Go to the next or previous episode of the queue. */
    EPISODE("episode"),
    /** Go to the next or previous chapter; skip when the item has no chapters. */
    CHAPTER_ELSE_SKIP("chapter_else_skip"),
    /** Go to the next or previous chapter. */
    CHAPTER("chapter"),
}

/** The actions a remote may take for [kind], the default first. */
fun remoteChoices(kind: PlayableKind): List<RemoteAction> = when (kind) {
    PlayableKind.RADIO -> listOf(RemoteAction.FAVOURITES, RemoteAction.RECENTS, RemoteAction.OFF)
    PlayableKind.PODCAST_EPISODE -> listOf(RemoteAction.SKIP, RemoteAction.EPISODE, RemoteAction.CHAPTER_ELSE_SKIP)
    PlayableKind.AUDIOBOOK_CHAPTER -> listOf(RemoteAction.CHAPTER_ELSE_SKIP, RemoteAction.CHAPTER, RemoteAction.SKIP)
}

/** The stored action for [kind]: the stored word when it is one of [remoteChoices], else the default. */
fun parseRemoteAction(kind: PlayableKind, value: String?): RemoteAction =
    remoteChoices(kind).let { choices -> choices.firstOrNull { it.wire == value } ?: choices.first() }

/**
 * The remote-button choice per kind of item. [ui] is Compose-observable for the settings card;
 * [actionFor] is the plain read for the button handler. Choices are stored under `remote.<kind>`.
 */
class RemoteController(
    private val settings: DeviceSettings,
    private val io: Executor,
    private val main: Executor,
    private val log: (String) -> Unit,
) {
    @Volatile
    private var current: Map<PlayableKind, RemoteAction> = defaults()

    /** Kinds the user has set here; a later load keeps these choices. */
    private val changed = mutableSetOf<PlayableKind>()

    /** The choice per kind, as the settings card shows it. */
    var ui: Map<PlayableKind, RemoteAction> by mutableStateOf(current)
        private set

    /** The action the buttons take while an item of [kind] plays. */
    fun actionFor(kind: PlayableKind): RemoteAction = current.getValue(kind)

    /** Reads the stored choices on [io] and shows them on [main]. */
    fun load() {
        io.execute {
            val loaded = PlayableKind.entries.associateWith { parseRemoteAction(it, settings.get(key(it))) }
            main.execute { apply(loaded + current.filterKeys { it in changed }) }
        }
    }

    /** Sets the action for [kind]; an action not offered for that kind is ignored. */
    fun set(kind: PlayableKind, action: RemoteAction) {
        if (action !in remoteChoices(kind)) return
        changed += kind
        apply(current + (kind to action))
        io.execute { settings.put(key(kind), action.wire) }
    }

    private fun apply(next: Map<PlayableKind, RemoteAction>) {
        current = next
        ui = next
        log("remote setting " + next.entries.joinToString(" ") { "${it.key.wire}=${it.value.wire}" })
    }

    private fun key(kind: PlayableKind) = "remote.${kind.wire}"

    private fun defaults() = PlayableKind.entries.associateWith { remoteChoices(it).first() }
}

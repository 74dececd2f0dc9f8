// Remote buttons: each kind of item has its own action, stored per kind; an action not offered
// for a kind is refused; a stored word that is not a choice falls back to the default.
package com.talsatix.app.playback

import com.talsatix.app.ui.MemSettings
import com.talsatix.shared.player.PlayableKind
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class RemoteControllerTest {
    @Test
    fun actionIsChosenAndStoredPerKind() {
        val settings = MemSettings()
        val remote = RemoteController(settings, direct, direct) {}
        remote.set(PlayableKind.RADIO, RemoteAction.RECENTS)
        remote.set(PlayableKind.AUDIOBOOK_CHAPTER, RemoteAction.FAVOURITES)
        assertEquals(RemoteAction.RECENTS, remote.actionFor(PlayableKind.RADIO))
        assertEquals(RemoteAction.CHAPTER_ELSE_SKIP, remote.actionFor(PlayableKind.AUDIOBOOK_CHAPTER))
        assertEquals(mapOf("remote.radio" to "recents"), settings.values)

        settings.values["remote.episode"] = "chapter"
        val loaded = RemoteController(settings, direct, direct) {}
        loaded.load()
        assertEquals(RemoteAction.RECENTS, loaded.ui[PlayableKind.RADIO])
        assertEquals(RemoteAction.SKIP, loaded.actionFor(PlayableKind.PODCAST_EPISODE))
    }
}

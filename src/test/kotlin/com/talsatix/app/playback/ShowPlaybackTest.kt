// A show's own settings (J38) applied when one of its episodes plays: intro skip, speed, end skip.
package com.talsatix.app.playback

import com.talsatix.app.show.ShowPrefsSettings
import com.talsatix.app.show.ShowPrefsStore
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.PlayableKind
import com.talsatix.shared.player.PlayableRef
import com.talsatix.shared.show.ShowPrefs
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.RecordKind
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/**
 * Runs ShowPlayback against an in-memory settings map, a position the test sets by hand, and a
 * timer list it fires itself, so no real clock or player is involved.
 */
class ShowPlaybackTest {
    /**
     * Keys take the form "account/key", so the same key under two accounts stays separate.
     */
    private val kept = HashMap<String, String>()
    private val settings = object : ShowPrefsSettings {
        override fun get(account: AccountId, key: String) = kept["${account.value}/$key"]
        override fun put(account: AccountId, key: String, value: String) { kept["${account.value}/$key"] = value }
    }

    /**
     * The show's slug goes in the ref's parentId, and the two shows below differ only there. Every
     * episode is 600_000 ms, which is 10 minutes.
     */
    private fun episode(id: String, show: String) = PlayableItem(
        id, PlayableKind.PODCAST_EPISODE, id, "http://127.0.0.1/$id.mp3", durationMs = 600_000,
        ref = PlayableRef(RecordKind.EPISODE, id, parentId = show),
    )

    @Test
    fun aShowsSettingsSkipItsIntroSetItsSpeedAndCutItsEndButNotAnotherShows() {
        // The account lambda always returns the same account, so what set stores here is what the
        // playback reads back.
        val prefs = ShowPrefsStore(settings, { AccountId("listener") }, direct, direct)
        // The show skips a 30 s intro, cuts the last 20 s, and plays at 1.5x.
        prefs.set("morning-brief", ShowPrefs(skipIntroS = 30, skipEndS = 20, speed = 1.5f))
        var current: PlayableItem? = null
        var position = 500_000L
        val speeds = mutableListOf<Float?>()
        val cuts = mutableListOf<Long>()
        val timers = mutableListOf<Pair<Long, () -> Unit>>()
        // In order: the current item, a 600_000 ms duration, an always-true flag, the position, a
        // 1.5x speed, a recorder for speeds set, a recorder for cut seeks, a scheduler that only
        // records each delay and task and returns a no-op cancel, and a no-op.
        val playback = ShowPlayback(
            prefs, { current }, { 600_000L }, { true }, { position }, { 1.5f },
            { speeds += it }, { cuts += it }, { delay, run -> timers += delay to run; {} }, {},
        )

        val mine = episode("p1e1", "morning-brief")
        current = mine
        // A start at 0 lies inside the 30 s intro, so it moves to 30_000.
        assertEquals(30_000L, playback.introStart(mine, 0L, null))
        // A start past the intro is kept.
        assertEquals(45_000L, playback.introStart(mine, 45_000L, null))
        // A change of item applies the show's speed and schedules the end cut.
        playback.itemChanged(mine)
        assertEquals(listOf<Float?>(1.5f), speeds)
        // 80 s of media before the cut at 1.5x is about 53 s of wall-clock time.
        assertEquals(53_333L, timers.single().first)
        // When the timer fires, the position stands at the cut point, as if playback had run the
        // whole delay.
        position = 580_000L
        timers.single().second()
        // The cut seeks to 600_000, the full duration, which ends the episode.
        assertEquals(listOf(600_000L), cuts)

        val other = episode("p2e1", "other-show")
        current = other
        // "other-show" has no stored prefs, so a start at 0 stays at 0.
        assertEquals(0L, playback.introStart(other, 0L, null))
        playback.itemChanged(other)
        // A show without its own speed sets null rather than keeping the 1.5 left over from the
        // last show.
        assertEquals(listOf<Float?>(1.5f, null), speeds)
    }
}

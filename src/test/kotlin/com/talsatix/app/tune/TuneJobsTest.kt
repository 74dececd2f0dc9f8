// Tuning a wave through TuneController against the stand-in server: the deck, artist picks by key,
// the mix preview and saving to the device and the account; the duel, songs, roots country and
// voices topics steps; every wave's deck offers enough picks to go on.
package com.talsatix.app.tune

import com.talsatix.app.desktop.HttpSyncTransport
import com.talsatix.app.taste.AccountWave
import com.talsatix.app.taste.TasteRepository
import com.talsatix.app.taste.TasteSettings
import com.talsatix.shared.catalog.MediaFilter
import com.talsatix.shared.catalog.waveIds
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.sync.Reachability
import com.talsatix.shared.taste.DeviceWave
import com.talsatix.shared.taste.TuneStep
import com.talsatix.stubs.server.Seed
import com.talsatix.stubs.server.StubServer
import java.io.File
import java.util.concurrent.Executor
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * Runs TuneController with inline executors against StubServer, for one signed-in account and for
 * the device alone.
 */
class TuneJobsTest {
    /**
     * The same Seed backs the server and issues the token below.
     */
    private val seed = Seed(File("stubs/seed"))
    private val server = StubServer(seed)
    private val origin = "http://127.0.0.1:${server.start(0)}"
    private val me = AccountId("listener")
    private val token = seed.issueToken(me.value)
    /**
     * The transport sends a token only for "listener"; every other account, DEVICE included, gets
     * null.
     */
    private val transport = HttpSyncTransport(origin, { if (it == me) token else null })
    private val direct = Executor { it.run() }
    /**
     * Backs TasteSettings; the first test reads taste.v1 from it.
     */
    private val stored = mutableMapOf<String, String>()
    private val tastes = TasteRepository(
        object : TasteSettings {
            override fun get(key: String): String? = stored[key]
            override fun put(key: String, value: String): Boolean { stored[key] = value; return true }
        },
        direct, { _, _ -> },
    )
    /**
     * Gathers every DeviceWave passed to the controller's last callback.
     */
    private val applied = mutableListOf<DeviceWave>()

    @AfterEach
    fun stop() = server.stop()

    private fun tune(who: AccountId): TuneController {
        // AccountWave is tied to the account given and is always online, with a clock at 0.
        val wave = AccountWave(transport, direct, direct, direct, { who }, { Reachability.ONLINE }, { 0L })
        // wave::put is the save to the account; the last lambda records what is applied on the
        // device.
        return TuneController(tastes, transport, direct, direct, { 0L }, { _, _ -> }, wave::put, { applied += it }, origin)
    }

    @Test
    fun picksAreDeckKeysThePreviewFollowsAndSavingReachesDeviceAndAccount() {
        // A signed-in account, so saving can reach the account.
        val c = tune(me)
        c.open("test", "pulse", MediaFilter.ALL)
        // The deck has loaded by the time open returns, because the executors run inline.
        assertEquals(DeckStatus.READY, c.ui.deckStatus)
        // next moves from the opening step to the artist pool.
        c.next()
        assertEquals(TuneStep.POOL, c.ui.step)
        val artist = c.ui.deck!!.artists.first()
        // A name is not a key: only deck keys are picked.
        if (artist.name != artist.key) c.togglePick(artist.name)
        assertTrue(c.ui.picks.isEmpty())
        c.togglePick(artist.key)
        assertEquals(listOf(artist.key), c.ui.picks)

        // skip goes straight to the mix, which is ready at once with a preview.
        c.skip()
        assertEquals(TuneStep.MIX, c.ui.step)
        assertEquals(MixStatus.READY, c.ui.mix)
        assertTrue(c.ui.preview.isNotEmpty())

        // The save reached the account, the device wave "pulse" was applied once, and the local
        // taste under taste.v1 now names pulse.
        c.save()
        assertEquals(SaveStatus.ACCOUNT, c.ui.save)
        assertEquals("pulse", applied.single().id)
        assertTrue(stored["taste.v1"].orEmpty().contains("pulse"))
    }

    @Test
    fun theStepsHoldUntilAnsweredAndRootsAndVoicesTakeTheirOwnSteps() {
        // The device account, with no token.
        val c = tune(AccountId.DEVICE)
        c.open("test", "pulse", MediaFilter.ALL)
        c.next()
        // Three artists at least before the duel.
        c.ui.deck!!.artists.take(2).forEach { c.togglePick(it.key) }
        // Two picks are too few, so next stays on the pool.
        c.next()
        assertEquals(TuneStep.POOL, c.ui.step)
        c.ui.deck!!.artists.drop(2).take(1).forEach { c.togglePick(it.key) }
        c.next()
        assertEquals(TuneStep.DUEL, c.ui.step)
        // One vote per round, and no going on without it.
        c.next()
        assertEquals(TuneStep.DUEL, c.ui.step)
        // The second vote in the same round is not recorded, so only 1 is kept.
        c.vote(1)
        c.vote(0)
        assertEquals(listOf(1), c.ui.votes)
        // The seed's pulse deck has one pair.
        c.next()
        assertEquals(TuneStep.SONGS, c.ui.step)
        val song = c.ui.deck!!.songs.first().key
        // A song must be picked before next leaves the songs step.
        c.pickSong(song)
        c.next()
        assertEquals(TuneStep.MIX, c.ui.step)
        // back returns to the songs step with the chosen song still held.
        c.back()
        assertEquals(TuneStep.SONGS, c.ui.step)
        assertEquals(song, c.ui.song)

        // Closed before opening the next wave, so each open starts from its own first step.
        c.close()
        c.open("test", "roots", MediaFilter.ALL)
        c.next()
        assertEquals(TuneStep.POOL, c.ui.step)
        // changeCountry leaves the pool for the country step; choosing FR comes back to the pool
        // with a deck for that country.
        c.changeCountry()
        assertEquals(TuneStep.COUNTRY, c.ui.step)
        c.chooseCountry("FR")
        assertEquals(TuneStep.POOL, c.ui.step)
        assertEquals("FR", c.ui.deck?.country)

        c.close()
        c.open("test", "voices", MediaFilter.ALL)
        // For voices the step after open is topics, and next stays off until a topic is chosen.
        c.next()
        assertEquals(TuneStep.TOPICS, c.ui.step)
        assertFalse(c.ui.canNext)
        c.toggleTopic("news")
        assertTrue(c.ui.canNext)
    }

    @Test
    fun everyWavesDeckOffersEnoughToGoOnFromItsPicks() {
        val c = tune(AccountId.DEVICE)
        // Runs the same check for every wave id.
        for (wave in waveIds()) {
            c.open("test", wave, MediaFilter.ALL)
            c.next()
            // Picks every artist in the deck and the first topic, if any, which must be enough to
            // go on.
            c.ui.deck!!.artists.forEach { c.togglePick(it.key) }
            c.ui.deck!!.topics.take(1).forEach { c.toggleTopic(it) }
            // The message names the wave and the step it stopped at.
            assertTrue(c.ui.canNext, "$wave at ${c.ui.step}")
            // Closed so the next wave opens from scratch.
            c.close()
        }
    }
}

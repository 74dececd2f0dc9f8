// Opening a station against the stand-in server: a station found by its page starts playing and
// waits for the player; cancel ends the attempt; a player that never starts fails as stuck and is
// stopped; an unknown station fails as not found, and retry asks again.
package com.talsatix.app.station

import com.talsatix.app.desktop.HttpSyncTransport
import com.talsatix.app.home.MemCache
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.station.OpenCancel
import com.talsatix.shared.station.OpenFail
import com.talsatix.shared.station.OpenStep
import com.talsatix.stubs.server.Seed
import com.talsatix.stubs.server.StubServer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import java.io.File
import java.util.concurrent.Executor

class StationOpenerTest {
    private val server = StubServer(Seed(File("stubs/seed")))
    private val transport = HttpSyncTransport("http://127.0.0.1:${server.start(0)}")
    private val cache = MemCache()
    private val direct = Executor { it.run() }
    private var now = 1_000L
    private val played = mutableListOf<PlayableItem>()
    private var stopped = 0
    private val host = OpenHost(playing = { null }, play = { played += it }, showPlayer = {}, say = {}, stop = { stopped++ })
    private val opener = StationOpener.create(cache, transport, direct, direct, direct, { now }, { _, _ -> })

    @AfterEach
    fun stop() = server.stop()

    @Test
    fun foundStationPlaysThenCancelEndsIt() {
        opener.open("berlin-pop", null, host)
        assertEquals(1, played.size)
        assertEquals(OpenStep.PLAYER, opener.opening?.step)
        opener.cancel(OpenCancel.TAP)
        assertNull(opener.opening)
    }

    @Test
    fun playerThatNeverStartsFailsAsStuck() {
        opener.open("berlin-pop", null, host)
        now += 10 * 60_000L
        opener.tick()
        assertEquals(OpenFail.STUCK, opener.opening?.fail)
        assertEquals(1, stopped)
    }

    @Test
    fun unknownStationFailsAndRetryAsksAgain() {
        opener.open("no-such-station", null, host)
        assertEquals(OpenFail.NOT_FOUND, opener.opening?.fail)
        opener.retry()
        assertEquals(OpenFail.NOT_FOUND, opener.opening?.fail)
        assertEquals(0, played.size)
    }
}

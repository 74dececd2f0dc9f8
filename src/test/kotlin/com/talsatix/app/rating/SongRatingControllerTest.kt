// Song thumbs against the stand-in server: a thumb is stored for the account and read back by a
// fresh controller; the same thumb again clears it; signed out, a thumb asks to sign in and
// stores nothing.
package com.talsatix.app.rating

import com.talsatix.app.desktop.HttpSyncTransport
import com.talsatix.shared.rating.SongRef
import com.talsatix.shared.rating.ThumbState
import com.talsatix.shared.store.AccountId
import com.talsatix.stubs.server.Seed
import com.talsatix.stubs.server.StubServer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.io.File
import java.util.concurrent.Executor

class SongRatingControllerTest {
    private val server = StubServer(Seed(File("stubs/seed")))
    private val port = server.start(0)
    private val token = server.seed.issueToken("listener-1")
    private val transport = HttpSyncTransport("http://127.0.0.1:$port", token = { token })
    private val direct = Executor { it.run() }
    private val song = SongRef("nova-lights-glow", "Nova Lights", "Glow")

    @AfterEach
    fun stop() = server.stop()

    private fun controller(account: AccountId?) =
        SongRatingController({ account }, { false }, transport, direct, direct)

    private fun readBack(): ThumbState {
        val fresh = controller(AccountId("listener-1"))
        fresh.prepare(listOf(song))
        return fresh.stateFor(song).state
    }

    @Test
    fun thumbIsStoredAndTheSameThumbClearsIt() {
        val rating = controller(AccountId("listener-1"))
        rating.prepare(listOf(song))
        rating.rate(song, ThumbState.UP) {}
        assertEquals(ThumbState.UP, rating.stateFor(song).state)
        assertEquals(ThumbState.UP, readBack())
        rating.rate(song, ThumbState.UP) {}
        assertEquals(ThumbState.NONE, readBack())
    }

    @Test
    fun signedOutThumbAsksToSignIn() {
        var asked = 0
        controller(null).rate(song, ThumbState.DOWN) { asked++ }
        assertEquals(1, asked)
        assertEquals(ThumbState.NONE, readBack())
    }
}

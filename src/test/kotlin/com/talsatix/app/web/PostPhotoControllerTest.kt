/*
 * Runs the photo-posting controller against a local stub server that serves the web routes. Every
 * task goes through a direct executor, so start has finished all of its work by the time it
 * returns. The fake photo source refuses any name starting with "big". For any other name it
 * returns a three-byte header followed by the name, with a cleanup step that records the name. The
 * test checks the returned address, the bytes the server stored, which photos were cleaned up, and
 * that a lost sign-in ends the batch with a single auth failure.
 */
package com.talsatix.app.web

import com.talsatix.app.account.PhotoResult
import com.talsatix.app.account.PhotoSource
import com.talsatix.app.desktop.HttpSyncTransport
import com.talsatix.shared.store.AccountId
import com.talsatix.stubs.server.Seed
import com.talsatix.stubs.server.StubServer
import com.talsatix.stubs.server.WebRoutes
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import java.io.File
import java.net.URI
import java.util.concurrent.Executor
import kotlin.random.Random

class PostPhotoControllerTest {
    private val server = StubServer(Seed(File("stubs/seed")), listOf(WebRoutes))
    private val origin = "http://127.0.0.1:${server.start(0)}"
    private val token = server.seed.issueToken("acct-1")
    // acct-2's token is one the server does not know: its sign-in is lost.
    private val transport = HttpSyncTransport(origin, { who -> if (who.value == "acct-1") token else "lost" })
    /**
     * Runs each task on the calling thread, so the controller's work and its callbacks all end
     * inside start and running is already false on the next line.
     */
    private val direct = Executor { it.run() }
    /**
     * Three bytes placed in front of each upload; the read-back check drops exactly these three to
     * recover the source name.
     */
    private val jpeg = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte())
    private val cleaned = mutableListOf<String>()
    private val source = object : PhotoSource {
        // A name starting with "big" gives TooLarge and no cleanup; any other name is ready, and
        // its cleanup appends the name, so cleaned lists only the prepared photos in the order
        // they were cleaned.
        override fun prepare(source: String): PhotoResult =
            if (source.startsWith("big")) PhotoResult.TooLarge else PhotoResult.Ready(jpeg + source.encodeToByteArray()) { cleaned += source }
    }

    @AfterEach
    fun stop() = server.stop()

    /**
     * Both executors are the direct one and the Random is seeded with 1, so each run takes the
     * same path.
     */
    private fun controller(account: String) =
        PostPhotoController(transport, { AccountId(account) }, source, direct, direct, Random(1)) { }

    @Test
    fun postsEachPhotoAndReturnsThePathsAndFailuresAndASignInLossStopsTheRest() {
        val posts = controller("acct-1")
        posts.start(listOf("a", "big-b", "c"), "k1", "https://site.example/community/new#photos")
        assertFalse(posts.running)
        // "big-b" fails as size and is skipped, so "a" and "c" become images 1 and 2; the key and
        // photo parameters go before the fragment, and the fragment stays at the end.
        assertEquals(
            "https://site.example/community/new?key=k1&photo=%2Fcommunity%2Fimages%2F1.jpg" +
                "&photo=%2Fcommunity%2Fimages%2F2.jpg&failed=size#photos",
            posts.takeResult(),
        )
        // Image 2 is fetched back from the stub; dropping the three header bytes leaves "c".
        assertEquals("c", URI("$origin/community/images/2.jpg").toURL().readBytes().drop(3).toByteArray().decodeToString())
        assertEquals(listOf("a", "c"), cleaned)

        val stopped = controller("acct-2")
        stopped.start(listOf("x", "y"), "k2", "https://site.example/r")
        // The first upload for acct-2 fails as auth and "y" is never posted, so no photo parameter
        // appears and auth is reported only once.
        assertEquals("https://site.example/r?key=k2&failed=auth", stopped.takeResult())
    }
}

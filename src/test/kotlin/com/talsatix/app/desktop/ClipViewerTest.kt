// Tests of the desktop clip stories viewer: the platform's viewer over ClipStories and the clip
// audio port, with the stand-in output reading the clip's episode from the stand-in server and a
// clock the test moves.
package com.talsatix.app.desktop

import com.talsatix.app.clip.ClipClose
import com.talsatix.app.clip.ClipFrom
import com.talsatix.app.clip.ClipPhase
import com.talsatix.app.clip.ClipScheduler
import com.talsatix.app.clip.ClipStories
import com.talsatix.shared.clip.ClipDeck
import com.talsatix.shared.clip.ClipDeckEntry
import com.talsatix.stubs.audio.StandInAudioOutput
import com.talsatix.stubs.server.Seed
import com.talsatix.stubs.server.StubServer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong

class ClipViewerTest {
    @TempDir
    lateinit var home: File

    private val server = StubServer(Seed(File("stubs/seed")))
    private val origin = "http://127.0.0.1:${server.start(0)}"
    private val main = Executors.newSingleThreadExecutor()
    private val clock = AtomicLong(1_000)
    private val graph: DesktopAppGraph by lazy { DesktopAppGraph(origin, home, main, null) }

    /** The port of the running viewer session. */
    private var audio: DesktopClipAudio? = null

    private val stories: ClipStories by lazy {
        ClipStories(
            { DesktopClipAudio(StandInAudioOutput(clock::get, graph.net), graph.schedule, main).also { audio = it } },
            graph.clip::open, { graph.clip.prefetch(it) }, graph.clip::close, { graph.clip.ui }, {}, { _, _ -> },
            ClipScheduler { delayMs, action -> graph.schedule(delayMs, Runnable(action)) }, {},
        )
    }

    private val platform: DesktopFramePlatform by lazy {
        DesktopFramePlatform(
            graph.tune, graph.surf, graph.tastes, graph.signals, graph.toasts, graph.schedule,
            graph.clock::monotonicMs, graph.inbox, graph.conflicts, graph.hosted, stories, graph.clip,
        )
    }

    @AfterEach
    fun stop() {
        graph.close()
        server.stop()
        main.shutdownNow()
    }

    private fun <T> onMain(f: () -> T): T = main.submit(Callable(f)).get()

    private fun until(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!onMain(what)) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    /** A library row opens the viewer on the 30 s clip at the start of p1e1; the viewer enters it. */
    private fun openClip() {
        val viewer = platform
        onMain {
            stories.prepare(ClipDeck(listOf(ClipDeckEntry("p1e1-c1", null, null, 30_000)), 0), ClipFrom.LIBRARY)
            stories.showViewer()
        }
        assertTrue(viewer.clipViewerOpen)
        assertFalse(viewer.clipViewerFromHome)
        onMain { stories.enter("p1e1-c1") }
        until { stories.ui.phase == ClipPhase.PLAYING }
    }

    private fun position() = onMain { audio!!.positionMs() }

    @Test
    fun aClipPlaysThroughThePortHoldPausesReleaseGoesOnCloseEndsIt() {
        openClip()
        clock.addAndGet(2_000)
        assertEquals(2_000L, position())

        onMain { stories.hold(true) }
        assertEquals(ClipPhase.HELD, onMain { stories.ui.phase })
        clock.addAndGet(3_000)
        assertEquals(2_000L, position())

        onMain { stories.hold(false) }
        assertEquals(ClipPhase.PLAYING, onMain { stories.ui.phase })
        clock.addAndGet(1_000)
        assertEquals(3_000L, position())

        onMain { stories.close(ClipClose.BUTTON) }
        assertFalse(platform.clipViewerOpen)
        // The source is let go: the port holds no track any more.
        assertEquals(0L, position())
    }

    @Test
    fun theClipEndsAtTheEndOfItsSpan() {
        openClip()
        clock.addAndGet(29_000)
        Thread.sleep(300)
        assertEquals(ClipPhase.PLAYING, onMain { stories.ui.phase })
        clock.addAndGet(1_000)
        until { stories.ui.phase == ClipPhase.ENDED }
        // A single clip stays open on its end.
        assertTrue(platform.clipViewerOpen)
    }
}

// Tests of the desktop player's jobs through the port, as the start joins it: the stand-in output
// device reading streams from the stand-in server, LocalStore on disk, a clock the test moves.
package com.talsatix.app.desktop

import com.talsatix.app.download.DesktopDownloads
import com.talsatix.app.playback.RemoteAction
import com.talsatix.app.playback.RemoteController
import com.talsatix.app.playback.SleepController
import com.talsatix.shared.download.DownloadState
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.PlayableKind
import com.talsatix.shared.player.PlayableRef
import com.talsatix.shared.player.QueueAction
import com.talsatix.shared.player.QueueWhere
import com.talsatix.shared.player.SeekBy
import com.talsatix.shared.player.SkipDir
import com.talsatix.shared.player.SkipLengths
import com.talsatix.shared.player.SleepMode
import com.talsatix.shared.player.playableId
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.LocalStore
import com.talsatix.shared.store.RecordKind
import com.talsatix.stubs.audio.StandInAudioOutput
import com.talsatix.stubs.server.Seed
import com.talsatix.stubs.server.StubServer
import com.talsatix.ui.platform.DeviceSettings
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

/**
 * Each test builds ports with port(), calls them only through onMain so every call runs on the
 * single main thread, and moves clock by hand so positions come out exact.
 */
class DesktopPlaybackTest {
    private val server = StubServer(Seed(File("stubs/seed")))
    private val origin = "http://127.0.0.1:" + server.start(0)
    private val main = Executors.newSingleThreadExecutor()
    private val io = Executors.newSingleThreadExecutor()
    /**
     * The output device reads streams on this pool, which is why close shuts it down first.
     */
    private val net = Executors.newCachedThreadPool()
    private val timer = Executors.newSingleThreadScheduledExecutor()
    private val clock = AtomicLong(1_000)
    /**
     * Runs the task on main after the delay via timer and returns a canceller; cancel(false) does
     * not interrupt a task already running.
     */
    private val schedule: (Long, Runnable) -> () -> Unit = { delay, task ->
        val f = timer.schedule({ main.execute(task) }, delay, TimeUnit.MILLISECONDS)
        ({ f.cancel(false) })
    }

    @TempDir
    lateinit var home: File

    @AfterEach
    fun close() {
        // The device's readers go first, so no late event meets a stopped main thread.
        net.shutdownNow()
        // Waits up to 5 s for the readers to end before the server goes away.
        net.awaitTermination(5, TimeUnit.SECONDS)
        server.stop()
        listOf(main, io, timer).forEach { it.shutdownNow() }
        // A store write in flight ends before the folder is deleted.
        io.awaitTermination(5, TimeUnit.SECONDS)
    }

    /** The port as the start makes it; a new one over the same folder is a restart. */
    private fun port(sleep: SleepController? = null) = onMain {
        // Each call opens a new LocalStore over the same folder, so a later port reads back what
        // an earlier one wrote.
        val store = LocalStore(File(home, "store"))
        // With SkipLengths(15, 30) the tests show forward moving 30 s and back 15 s.
        DesktopPlayback(
            StandInAudioOutput(clock::get, net), { store }, { AccountId.DEVICE }, io, main, schedule, clock::get,
            { SkipLengths(15, 30) }, sleep,
        )
    }

    /**
     * Runs f on main and blocks for its result; a failure in f comes back out of Future.get as an
     * exception.
     */
    private fun <T> onMain(f: () -> T): T = main.submit(Callable(f)).get()

    /**
     * Polls what on main every 20 ms and fails after 5 s.
     */
    private fun until(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!onMain(what)) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    /**
     * A radio item for station s1 whose stream URL is origin plus path; no duration is passed, and
     * playsAStationAndStops expects durationMs null.
     */
    private fun station(path: String = "/stream/berlin-pop") =
        PlayableItem(playableId(PlayableKind.RADIO, "s1"), PlayableKind.RADIO, "Berlin Pop", origin + path, stationSlug = "berlin-pop")

    /**
     * Episode n lasts (900 + 300n) s: n = 1 gives 1_200_000 ms, the end position
     * seeksSkipsAndChangesSpeedInAnEpisode expects.
     */
    private fun episode(n: Int) = PlayableItem(
        playableId(PlayableKind.PODCAST_EPISODE, "p1e$n"), PlayableKind.PODCAST_EPISODE, "Morning Brief #$n",
        "$origin/media/podcasts/morning-brief/$n.mp3", durationMs = (900L + 300L * n) * 1000,
        ref = PlayableRef(RecordKind.EPISODE, "p1e$n", "p1", "morning-brief", "morning-brief-$n"),
    )

    @Test
    fun playsAStationAndStops() {
        val p = port()
        onMain { p.play(listOf(station()), 0) }
        until { p.now?.let { it.playing && !it.buffering } == true }
        val now = onMain { p.now!! }
        assertEquals(PlayableKind.RADIO, now.kind)
        assertNull(now.durationMs)
        onMain { p.stop() }
        assertNull(onMain { p.now })
        assertNull(onMain { p.playingId })
    }

    @Test
    fun seeksSkipsAndChangesSpeedInAnEpisode() {
        val p = port()
        onMain { p.play(listOf(episode(1)), 0) }
        until { p.now?.buffering == false }
        onMain { p.seekTo(60_000, SeekBy.SLIDER) }
        assertEquals(60_000, onMain { p.positionMs() })
        onMain { p.skip(SkipDir.FORWARD) }
        assertEquals(90_000, onMain { p.positionMs() })
        onMain { p.skip(SkipDir.BACK) }
        assertEquals(75_000, onMain { p.positionMs() })
        onMain { p.setSpeed(2f) }
        clock.addAndGet(10_000)
        // At speed 2, 10 s of clock adds 20 s: 75_000 + 20_000 = 95_000.
        assertEquals(95_000, onMain { p.positionMs() })
        assertEquals(2f, onMain { p.now!!.speed })
        // The end of the episode: the position stops at its length and the item ends.
        clock.addAndGet(2_000_000)
        until { p.now?.ended == true }
        // Held at 1_200_000, the length of episode 1.
        assertEquals(1_200_000, onMain { p.positionMs() })
    }

    @Test
    fun startingAnotherItemKeepsTheLeftItemsPlaceAndStartsTheNewOneAtItsOwn() {
        val p = port()
        onMain { p.play(listOf(episode(1)), 0) }
        until { p.now?.let { it.playing && !it.buffering } == true }
        // 23 s are played on episode 1 before switching.
        clock.addAndGet(23_000)
        onMain { p.play(listOf(episode(2)), 0) }
        assertEquals(0, onMain { p.positionMs() })
        // The listen clock also restarts for the new item.
        assertEquals(0, onMain { p.listenClock.elapsedMs(clock.get()) })
        // An empty task on io waits for the queued store write, so episode 1's place is saved
        // before it is played again.
        io.submit {}.get()
        onMain { p.play(listOf(episode(1)), 0) }
        // Back on episode 1, play resumes at the 23_000 ms it was left at.
        assertEquals(23_000, onMain { p.positionMs() })
    }

    @Test
    fun aFinishedDownloadPlaysFromItsFileWithTheServerDown() {
        val store = LocalStore(File(home, "store"))
        DesktopDownloads({ store }, { AccountId.DEVICE }, home, io, main).addManual(episode(1)) {}
        // single() fails unless the store holds exactly one download row.
        until { store.downloads(AccountId.DEVICE).single().state == DownloadState.DONE }
        // With the server down, only the downloaded file can feed playback.
        server.stop()
        val p = port()
        onMain { p.play(listOf(episode(1)), 0) }
        // Stops waiting on either outcome, so the next line can tell success from error.
        until { p.now?.let { !it.buffering || it.error } == true }
        assertFalse(onMain { p.now!!.error })
    }

    @Test
    fun keepsTheQueueOrderThroughEachQueueAction() {
        val p = port()
        // Turns a mediaId such as "episode:p1e4" into "4", so order reads as episode numbers.
        fun order() = onMain { p.queue.map { it.mediaId.substringAfter("p1e") } }
        onMain { p.play(listOf(episode(1), episode(2), episode(3)), 0) }
        // The context ids minus the playing one leave the other rows of the play call.
        assertEquals(setOf("episode:p1e2", "episode:p1e3"), onMain { p.contextIds() - p.playingId })
        // NEXT lands right after the playing row, ahead of the context rows.
        onMain { p.enqueue(episode(4), QueueWhere.NEXT) {} }
        assertEquals(listOf("1", "4", "2", "3"), order())
        onMain { p.enqueue(episode(5), QueueWhere.END) {} }
        assertEquals(listOf("1", "4", "2", "3", "5"), order())
        onMain { p.setLibraryTail(listOf(episode(6))) }
        onMain { p.enqueue(episode(7), QueueWhere.END) {} }
        // Rows queued by hand stay ahead of the library tail: 7 lands before 6.
        assertEquals(listOf("1", "4", "2", "3", "5", "7", "6"), order())
        assertEquals(setOf("episode:p1e6"), onMain { p.tailIds() })
        // Dragging row 4 (episode 5) to row 1 shifts 4, 2 and 3 down one.
        onMain { p.move(4, 1, QueueAction.DRAG) }
        assertEquals(listOf("1", "5", "4", "2", "3", "7", "6"), order())
        // Nothing moves onto or above the playing row.
        onMain { p.move(1, 0, QueueAction.UP) }
        assertEquals(listOf("1", "5", "4", "2", "3", "7", "6"), order())
        // Row 2 holds episode 4.
        onMain { p.removeAt(2) }
        assertEquals(listOf("1", "5", "2", "3", "7", "6"), order())
        // dropContext removes 2 and 3, the rows of the play call, and keeps the queued and tail
        // rows.
        onMain { p.dropContext() }
        assertEquals(listOf("1", "5", "7", "6"), order())
        onMain { p.playNow(episode(8)) }
        // Episode 8 sits right after 1 and is now current, at index 1.
        assertEquals(listOf("1", "8", "5", "7", "6"), order())
        assertEquals(1, onMain { p.queueCurrent })
        onMain { p.clearUpNext() }
        // clearUpNext keeps the rows up to and including the current one.
        assertEquals(listOf("1", "8"), order())
        // A row played before the playing one goes next when it is queued next again.
        onMain { p.enqueue(episode(1), QueueWhere.NEXT) {} }
        assertEquals(listOf("8", "1"), order())
        // Episode 1 moves from above 8 to after it, so the current index falls from 1 to 0.
        assertEquals(0, onMain { p.queueCurrent })
    }

    @Test
    fun sleepTimerPausesAndEndOfItemHoldsTheNextItem() {
        // The timer reads the wall clock, not clock, so the 300 ms setting runs out in real time
        // through schedule.
        val sleep = onMain { SleepController(System::currentTimeMillis, schedule) {} }
        val p = port(sleep)
        onMain { p.play(listOf(episode(1), episode(2)), 0) }
        until { p.now?.let { it.playing && !it.buffering } == true }
        onMain { sleep.setForMs(300) }
        until { p.now?.playing == false }
        // Once the timer has paused playback, its mode is Off again.
        assertEquals(SleepMode.Off, onMain { sleep.mode })
        onMain {
            sleep.setEndOfItem()
            // With end of item set, toggle resumes playback.
            p.toggle()
        }
        // 1_200_000 ms takes episode 1 to its end.
        clock.addAndGet(1_200_000)
        until { p.now?.ended == true }
        assertEquals("episode:p1e1", onMain { p.playingId })
        // Still on episode 1 and paused: the next item was held instead of started.
        assertFalse(onMain { p.now!!.playing })
    }

    @Test
    fun restoresThePositionAfterARestart() {
        val p = port()
        // Index 1 starts on episode 2.
        onMain { p.play(listOf(episode(1), episode(2)), 1) }
        until { p.now?.buffering == false }
        onMain { p.seekTo(120_000, SeekBy.SLIDER) }
        // Pauses, which saves the position.
        onMain { p.toggle() }
        // Waits for that save to finish on io.
        io.submit {}.get()
        // A second port over the same folder acts as a restart.
        val again = port()
        val now = onMain { again.now!! }
        assertEquals("episode:p1e2", now.mediaId)
        assertTrue(now.restored)
        assertEquals(120_000, now.restoredPositionMs)
        assertEquals(listOf("episode:p1e1", "episode:p1e2"), onMain { again.queue.map { it.mediaId } })
        // A new episode offered for the top of Up Next lands right after the item brought back.
        onMain { again.offer(listOf(episode(3)), QueueWhere.NEXT) {} }
        // Episode 3 goes right after episode 2, the restored current item.
        assertEquals(listOf("episode:p1e1", "episode:p1e2", "episode:p1e3"), onMain { again.queue.map { it.mediaId } })
        onMain { again.toggle() }
        until { again.now?.let { it.playing && !it.buffering } == true }
        // Resuming starts at the saved 120 s.
        assertEquals(120_000, onMain { again.positionMs() })
    }

    @Test
    fun mediaKeysFollowTheRemoteSetting() {
        val p = port()
        // An in-memory DeviceSettings backed by a map.
        val settings = object : DeviceSettings {
            val map = HashMap<String, String>()
            override fun get(key: String) = map[key]
            override fun put(key: String, value: String) {
                map[key] = value
            }
        }
        // Runnable::run for both executors runs the remote's work at once on the caller.
        val remote = RemoteController(settings, Runnable::run, Runnable::run) {}
        // The lambda lists the favourite stations, here station s1 only.
        val keys = DesktopPlaybackKeys(p, remote) { listOf(station()) }
        onMain { p.play(listOf(episode(1), episode(2)), 0) }
        // Episodes skip by default; set to EPISODE, next plays the next row.
        onMain { keys.step(true) }
        // The default for episodes skips forward 30 s from 0.
        assertEquals(30_000, onMain { p.positionMs() })
        remote.set(PlayableKind.PODCAST_EPISODE, RemoteAction.EPISODE)
        onMain { keys.step(true) }
        assertEquals("episode:p1e2", onMain { p.playingId })
        // From an item outside the favourites, next plays the first favourite station.
        remote.set(PlayableKind.PODCAST_EPISODE, RemoteAction.SKIP)
        // Station s2 is not in the favourites list, which holds s1 only.
        onMain { p.play(listOf(station("/stream/spree-jazz").copy(id = "radio:s2")), 0) }
        onMain { keys.step(true) }
        assertEquals("radio:s1", onMain { p.playingId })
    }

    @Test
    fun anUnreachableStreamIsAPlaybackError() {
        val p = port()
        onMain { p.play(listOf(station("/stream/nowhere")), 0) }
        until { p.now?.error == true }
        // An error leaves the item not playing.
        assertFalse(onMain { p.now!!.playing })
    }
}

// The start's late joins through the real graph: the library read, the Create screen, automatic
// downloads, new episodes into Up Next and private feeds, against the stand-in server.
package com.talsatix.app.desktop

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.runComposeUiTest
import com.talsatix.app.link.LinkRequest
import com.talsatix.app.playback.StoredQueue
import com.talsatix.shared.download.DownloadOrigin
import com.talsatix.shared.download.DownloadState
import com.talsatix.shared.library.encodeSeen
import com.talsatix.shared.library.entityRecordOf
import com.talsatix.shared.library.queueNewSeenKey
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.nav.Tab
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.PlayableKind
import com.talsatix.shared.player.PlayableRef
import com.talsatix.shared.player.playableId
import com.talsatix.shared.show.NewEpisodes
import com.talsatix.shared.show.ShowPrefs
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.LibraryList
import com.talsatix.shared.store.LocalStore
import com.talsatix.shared.store.RecordKind
import com.talsatix.shared.auth.SessionState
import com.talsatix.stubs.browser.FetchingBrowser
import com.talsatix.stubs.server.Seed
import com.talsatix.ui.platform.SiteOpener
import com.talsatix.stubs.server.StubServer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import javax.swing.SwingUtilities

/**
 * Each test runs against its own StubServer, started while the instance is built, and its own
 * DesktopApp over a per-test home folder. The polling helpers give background work up to 15 s
 * before a test fails.
 */
@OptIn(ExperimentalTestApi::class)
class WiringTest {
    /**
     * JUnit injects home after the instance is constructed, so field initializers cannot read it.
     * Anything built from it must wait until a test runs.
     */
    @TempDir
    lateinit var home: File

    private val server = StubServer(Seed(File("stubs/seed")))
    /**
     * start(0) hands back the port the server listens on, and the app is given this origin to
     * build its URLs from.
     */
    private val origin = "http://127.0.0.1:${server.start(0)}"
    /**
     * This is lazy because home is not yet injected while fields initialize. It also lets a test
     * write to home/store before the app is first touched.
     */
    private val app by lazy { DesktopApp(origin, home) }

    @AfterEach
    fun stop() {
        // Runs after every test, closing the app before stopping the server it was built over.
        app.close()
        server.stop()
    }

    /** Follows "Morning Brief" (p1) on this device, as the show page's follow does. */
    private fun followMorningBrief() = SwingUtilities.invokeAndWait {
        val record = entityRecordOf(RecordKind.SHOW, "p1", "morning-brief", "Morning Brief", null, null)
        // Runs on the Swing event thread inside invokeAndWait, which blocks the calling test until
        // the toggle returns. The final true switches the subscription on.
        app.graph.library.toggle(LibraryList.SUBSCRIPTION, record, "morning-brief", true)
    }

    /**
     * The read is submitted as a task to the graph's io executor and get() blocks until it
     * returns, so store reads are made from that executor rather than from the test thread.
     */
    private fun <T> onIo(read: () -> T): T = app.graph.io.submit<T> { read() }.get()

    /**
     * The condition is checked before sleeping, so one that already holds returns at once.
     * Otherwise it polls every 50 ms, and check throws IllegalStateException("timed out") once 15
     * s have passed.
     */
    private fun waitFor(what: () -> Boolean) {
        val until = System.currentTimeMillis() + 15_000
        while (!what()) {
            check(System.currentTimeMillis() < until) { "timed out" }
            Thread.sleep(50)
        }
    }

    @Test
    fun theStartReadsTheLibrarySoMenusKnowItsMembersBeforeTheLibraryTabOpens() {
        // A separate LocalStore over home/store writes the favourite before the lazy app exists.
        // The app can therefore only learn of station s2 by reading the store during start.
        LocalStore(File(home, "store")).setFavouriteStation(AccountId.DEVICE, "s2", true, "spree-jazz", null)
        app.start()
        // Asks the library directly, with no tab opened, polling to give the start's read up to 15
        // s.
        waitFor { app.graph.library.isMember(LibraryList.FAVOURITE_STATION, "s2") }
    }

    @Test
    fun theTopBarsCreateOpensTheSubmissionForm() = runComposeUiTest {
        app.start()
        setContent { app.Content() }
        // Counting matching nodes does not throw while the top bar is still absent, unlike
        // onNodeWithTag, so it can sit inside waitUntil.
        waitUntil(timeoutMillis = 15_000) { onAllNodes(hasTestTag("topbar.create")).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithTag("topbar.create").performClick()
        // The screen opens the graph's controller, which reads the saved draft before the form shows.
        waitUntil(timeoutMillis = 15_000) { app.graph.create.ready }
        // The form's root tag is looked for only once the controller reports ready.
        waitUntil(timeoutMillis = 15_000) { onAllNodes(hasTestTag("create.root")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun theYouTabsAutoSwitchDownloadsAFollowedShowsEpisodes() = runComposeUiTest {
        // The follow happens before any content is set, so the auto-download switch has a followed
        // show to act on.
        followMorningBrief()
        setContent { app.Content() }
        // Navigation goes through the graph's link channel rather than a tab click.
        app.graph.links.post(LinkRequest(Screen.Root(Tab.YOU), 0))
        waitUntil(timeoutMillis = 15_000) { onAllNodes(hasTestTag("downloads.auto.switch")).fetchSemanticsNodes().isNotEmpty() }
        // The switch may lie below the visible part of the screen, so it is scrolled into view
        // before the click.
        onNodeWithTag("downloads.auto.switch").performScrollTo().performClick()
        // Polls the store through onIo until one download row came from the automatic path,
        // belongs to p1 and has finished.
        waitUntil(timeoutMillis = 15_000) {
            onIo {
                app.graph.store.downloads(AccountId.DEVICE).any {
                    it.origin == DownloadOrigin.AUTO && it.parentId == "p1" && it.state == DownloadState.DONE
                }
            }
        }
    }

    @Test
    fun aNewEpisodeOfAFollowedShowLandsInUpNext() {
        onIo {
            // TOP is stored as p1's new-episodes mode before the follow below, so it is already in
            // place when the follow happens.
            app.graph.store.putShowPrefs(AccountId.DEVICE, "p1", ShowPrefs(newEpisodes = NewEpisodes.TOP))
            // A snapshot from before the show's current page: every episode on it is new.
            app.graph.store.putSetting(AccountId.DEVICE, queueNewSeenKey("p1"), encodeSeen(listOf("episode:older")), false)
        }
        followMorningBrief()
        // Called on the test thread with force = true. The queue check that follows then polls
        // until the queue has entries.
        app.graph.latest.onShown(force = true)
        waitFor { onIo { StoredQueue.read(app.graph.store, AccountId.DEVICE) }.isNotEmpty() }
        // Every queued entry must point to p1; an entry whose ref is null fails the check as well.
        assertTrue(onIo { StoredQueue.read(app.graph.store, AccountId.DEVICE) }.all { it.ref?.parentId == "p1" })
    }

    @Test
    fun aShowsOwnSettingsApplyWhenItsEpisodePlays() {
        // 1,200,000 ms is 20 minutes. The ref ties the episode to show p1, whose prefs are set
        // just below.
        val episode = PlayableItem(
            playableId(PlayableKind.PODCAST_EPISODE, "p1e1"), PlayableKind.PODCAST_EPISODE, "Morning Brief #1",
            "$origin/media/podcasts/morning-brief/1.mp3", durationMs = 1_200_000,
            ref = PlayableRef(RecordKind.EPISODE, "p1e1", "p1", "morning-brief", "morning-brief-1"),
        )
        // Both the setup and the assertions run on the Swing event thread. invokeAndWait rethrows
        // a failed assertion to the test wrapped in an InvocationTargetException, so the test
        // still fails.
        SwingUtilities.invokeAndWait {
            app.graph.showPrefs.set("p1", ShowPrefs(skipIntroS = 30, speed = 2f))
            app.graph.playback.play(listOf(episode), 0)
            // Past the intro, at the show's speed.
            assertTrue(app.graph.playback.positionMs() in 30_000L..35_000L)
            // A null now gives a null speed, which also fails this equality.
            assertEquals(2f, app.graph.playback.now?.speed)
        }
    }

    @Test
    fun followingAShowFromItsPageReachesAutoDownloadsAndTheNewEpisodeQueue() = runComposeUiTest {
        // A non-empty seen snapshot for p1 is stored first, so the unfollow at the end has
        // something to drop.
        onIo { app.graph.store.putSetting(AccountId.DEVICE, queueNewSeenKey("p1"), encodeSeen(listOf("episode:older")), false) }
        // Automatic downloads are switched on before the show is followed, so the follow itself is
        // what must start a fetch.
        SwingUtilities.invokeAndWait { app.graph.autoDownloads.setOn(true) }
        setContent { app.Content() }
        app.graph.links.post(LinkRequest(Screen.Show("morning-brief"), null))
        // Waiting on the Follow text avoids clicking before the show page has loaded.
        waitUntil(timeoutMillis = 15_000) { onAllNodes(hasText("Follow")).fetchSemanticsNodes().isNotEmpty() }
        onNode(hasText("Follow")).performClick()
        // The follow makes the automatic downloads fetch the show's newest episodes.
        waitUntil(timeoutMillis = 15_000) {
            onIo { app.graph.store.downloads(AccountId.DEVICE).any { it.origin == DownloadOrigin.AUTO && it.parentId == "p1" } }
        }
        // Unfollowing drops the show's new-episode snapshot.
        waitUntil(timeoutMillis = 15_000) { onAllNodes(hasText("Following")).fetchSemanticsNodes().isNotEmpty() }
        // After the follow the button reads Following, and clicking it unfollows.
        onNode(hasText("Following")).performClick()
        // isNullOrEmpty accepts the setting either deleted or stored empty.
        waitUntil(timeoutMillis = 15_000) { onIo { app.graph.store.setting(AccountId.DEVICE, queueNewSeenKey("p1")).isNullOrEmpty() } }
    }

    @Test
    fun aSignedInAccountAddsAPrivateFeedThroughTheLibrarysLatest() {
        // Builds a second app over its own folder under home. Its opener answers false for every
        // site path and hands each URL to the FetchingBrowser.
        val browser = FetchingBrowser()
        val member = DesktopApp(origin, File(home, "member"), opener = object : SiteOpener {
            override fun open(path: String): Boolean = false
            override fun openUrl(url: String, external: Boolean) = browser.open(url)
        })
        try {
            // Sign-in starts on the Swing thread; the wait below then polls the session until it
            // is SignedIn.
            SwingUtilities.invokeAndWait { member.actions.signIn() }
            waitFor { member.auth.ui.session is SessionState.SignedIn }
            // checkNotNull throws IllegalStateException if the personal feeds are still null after
            // sign-in.
            val feeds = checkNotNull(member.graph.latest.personal)
            SwingUtilities.invokeAndWait { feeds.add("https://feeds.example/garden-talk.xml") }
            // The add must end with exactly one row in the feeds' UI.
            waitFor { feeds.ui.rows.size == 1 }
        } finally {
            // member is closed here because the stop method only closes the class's own app.
            member.close()
        }
    }
}

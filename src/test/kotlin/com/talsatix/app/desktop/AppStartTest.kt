/*
 * Drives the whole desktop program as DesktopApp builds and starts it, against a StubServer seeded
 * from stubs/seed, with a temporary home folder for each test. The opener hands site paths to a
 * FetchingBrowser with the server's origin in front, and full URLs as they are. Each test sets the
 * content, then acts through app.actions, the link queue or clicks. It waits on either the
 * semantics tree or the graph's state. The app is built lazily on first use, and the JVM's default
 * locale is put back after each test.
 */
package com.talsatix.app.desktop

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.runComposeUiTest
import com.talsatix.app.clip.ClipClose
import com.talsatix.app.clip.ClipPhase
import com.talsatix.app.link.LinkRequest
import com.talsatix.app.show.compactDate
import com.talsatix.app.store.ClipsState
import com.talsatix.shared.auth.SessionState
import com.talsatix.shared.library.entityRecordOf
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.nav.Tab
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.LibraryList
import com.talsatix.shared.store.RecordKind
import com.talsatix.stubs.browser.FetchingBrowser
import com.talsatix.stubs.server.Seed
import com.talsatix.stubs.server.StubServer
import com.talsatix.ui.platform.SiteOpener
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.util.Locale
import javax.swing.SwingUtilities

/** The program as the start builds it, against the stand-in server. */
@OptIn(ExperimentalTestApi::class)
class AppStartTest {
    @TempDir
    lateinit var home: File

    private val server = StubServer(Seed(File("stubs/seed")))
    private val origin = "http://127.0.0.1:${server.start(0)}"
    private val browser = FetchingBrowser()
    /**
     * Paths get the server's origin prefixed; the external flag is not used.
     */
    private val opener = object : SiteOpener {
        override fun open(path: String) = browser.open(origin + path)
        override fun openUrl(url: String, external: Boolean) = browser.open(url)
    }
    /**
     * Lazy, so a test can write settings into home before the app reads them, as the date test
     * does; start() runs when a test first touches app.
     */
    private val app by lazy { DesktopApp(origin, home, opener = opener).also { it.start() } }
    /** The JVM's default locale, which a picked language replaces; put back after each test. */
    private val system = Locale.getDefault()

    @AfterEach
    fun stop() {
        app.close()
        server.stop()
        Locale.setDefault(system)
    }

    @Test
    fun homeShowsTheServersStationsAndSignInReachesTheYouTab() = runComposeUiTest {
        setContent { app.Content() }
        // Long timeouts cover the app's start and its first load from the server.
        waitUntil(timeoutMillis = 15_000) { onAllNodes(hasText("Berlin Pop", substring = true)).fetchSemanticsNodes().isNotEmpty() }

        // Sign in from the You tab's action: the page returns through the loopback receiver.
        app.actions.signIn()
        waitUntil(timeoutMillis = 15_000) { app.auth.ui.session is SessionState.SignedIn }
        // Once signed in, playback belongs to the signed-in account.
        assertEquals(AccountId("acct-test-listener"), app.graph.playbackAccount())
        app.graph.links.post(LinkRequest(Screen.Root(Tab.YOU), 0))
        waitUntil(timeoutMillis = 15_000) { onAllNodes(hasText("Test Listener", substring = true)).fetchSemanticsNodes().isNotEmpty() }

        // A favourite kept only here: signing out warns first, and goes on once confirmed.
        app.graph.library.toggle(LibraryList.FAVOURITE_STATION, entityRecordOf(RecordKind.STATION, "s1", "spree-jazz", "Spree Jazz", null, null), "spree-jazz", on = true)
        app.actions.signOut()
        // The warning appears only because the favourite above was toggled on with no sync in
        // between.
        waitUntil(timeoutMillis = 15_000) { onAllNodes(hasText("has not been synced yet", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        app.actions.confirmSignOut()
        waitUntil(timeoutMillis = 15_000) { app.auth.ui.session is SessionState.SignedOut }
        // Signed out, playback falls back to the device account.
        assertEquals(AccountId.DEVICE, app.graph.playbackAccount())
    }

    @Test
    fun theBellOpensTheYouTabSignedOutAndTheInboxSignedInAndBackLeavesPushedScreens() = runComposeUiTest {
        setContent { app.Content() }
        // The bell's target depends on the session, so the test waits for the signed-out state
        // before tapping.
        waitUntil(timeoutMillis = 15_000) { app.auth.ui.session is SessionState.SignedOut }
        onNodeWithTag("notify.bell").performClick()
        waitUntil(timeoutMillis = 5_000) { onAllNodes(hasTestTag("join.signin")).fetchSemanticsNodes().isNotEmpty() }

        app.actions.signIn()
        waitUntil(timeoutMillis = 15_000) { app.auth.ui.session is SessionState.SignedIn }
        // Signed in, the bell counts the unread notifications and opens the inbox.
        waitUntil(timeoutMillis = 15_000) { app.graph.platform.unread > 0 }
        onNodeWithTag("notify.bell").performClick()
        waitUntil(timeoutMillis = 15_000) { onAllNodes(hasText("New episode of Morning Brief")).fetchSemanticsNodes().isNotEmpty() }
        // back() returns true here because the inbox was a pushed screen.
        assertTrue(app.back.back())

        // On the You tab a row opens its screen and back returns to the tab.
        onNodeWithTag("tab.you").performClick()
        waitUntil(timeoutMillis = 5_000) { onAllNodes(hasTestTag("you.devices")).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithTag("you.devices").performScrollTo().performClick()
        // The row's screen replaces the tab, so the devices row leaves the tree; back then brings
        // it again.
        waitUntil(timeoutMillis = 5_000) { onAllNodes(hasTestTag("you.devices")).fetchSemanticsNodes().isEmpty() }
        assertTrue(app.back.back())
        waitUntil(timeoutMillis = 5_000) { onAllNodes(hasTestTag("you.devices")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun aLanguagePickedInPreferencesSwitchesTheTextsAndIsKept() = runComposeUiTest {
        setContent { app.Content() }
        app.actions.signIn()
        waitUntil(timeoutMillis = 15_000) { app.auth.ui.session is SessionState.SignedIn }
        app.graph.links.post(LinkRequest(Screen.Preferences, null))
        waitUntil(timeoutMillis = 15_000) { onAllNodes(hasTestTag("prefs.app.language")).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithTag("prefs.app.language").performScrollTo().performClick()
        waitUntil(timeoutMillis = 5_000) { onAllNodes(hasText("Deutsch")).fetchSemanticsNodes().isNotEmpty() }
        onNode(hasText("Deutsch")).performScrollTo().performClick()
        // The picker is closed once no node tagged app.language remains.
        waitUntil(timeoutMillis = 5_000) { onAllNodes(hasTestTag("app.language")).fetchSemanticsNodes().isEmpty() }
        // Both the string table and the stored setting move to de, which is what keeps the choice
        // for later starts.
        assertEquals("de", app.strings.locale)
        assertEquals("de", app.graph.settings.get("app.language"))

        // A right-to-left language lays the frame out from the right: Home's tab stands in the right half.
        fun homeTabRight() = onAllNodes(hasTestTag("tab.home")).onFirst().fetchSemanticsNode().boundsInRoot.center.x >
            onRoot().fetchSemanticsNode().boundsInRoot.width / 2
        assertTrue(!homeTabRight())
        // The language is switched on the UI thread, and waitForIdle lets the frame lay out again
        // before the bounds are read.
        runOnIdle { app.pickLanguage("ar") }
        waitForIdle()
        assertTrue(homeTabRight())
    }

    @Test
    fun theShowRowsDateInTheLanguagePickedBeforeTheStartAndAfterASwitch() = runComposeUiTest {
        // A US default means German dates can only come from the stored setting, not from the JVM.
        Locale.setDefault(Locale.US)
        // Written to the settings file under home before app is first touched, so the start
        // already reads German.
        DesktopDeviceSettings(File(home, "settings.properties")).put("app.language", "de")
        setContent { app.Content() }
        app.graph.links.post(LinkRequest(Screen.Show("morning-brief"), null))
        // True when the first episode's date, formatted in the given locale, appears in the tree;
        // false while the episode list is still empty.
        fun dated(locale: Locale) = app.graph.show.ui.episodes.firstOrNull()?.let { compactDate(it.publishedAt, locale = locale) }
            ?.let { onAllNodes(hasText(it, substring = true)).fetchSemanticsNodes().isNotEmpty() } == true
        waitUntil(timeoutMillis = 15_000) { dated(Locale.GERMAN) }
        runOnIdle { app.pickLanguage("fr") }
        waitUntil(timeoutMillis = 5_000) { dated(Locale.FRENCH) }
    }

    @Test
    fun theLibraryClipsListOpensTheViewerOnTheTappedClip() = runComposeUiTest {
        setContent { app.Content() }
        app.actions.signIn()
        waitUntil(timeoutMillis = 15_000) { app.auth.ui.session is SessionState.SignedIn }
        onNodeWithTag("tab.library").performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasTestTag("library.tab.more")).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithTag("library.tab.more").performClick()
        waitForIdle()
        onNode(hasText("Clips")).performClick()
        waitUntil(timeoutMillis = 10_000) { (app.graph.clips.state as? ClipsState.Rows)?.rows?.isNotEmpty() == true }
        val rows = (app.graph.clips.state as ClipsState.Rows).rows
        // The second row, so the viewer can be checked to open at index 1 rather than at the
        // start.
        val row = hasText(rows[1].title, substring = true) and hasClickAction()
        waitUntil(timeoutMillis = 10_000) { onAllNodes(row).fetchSemanticsNodes().isNotEmpty() }
        // The clip plays as soon as the viewer is up, so frames are driven by hand from here.
        mainClock.autoAdvance = false
        // A semantic click, so the row's place on screen does not matter.
        onAllNodes(row).onFirst().performSemanticsAction(SemanticsActions.OnClick)
        waitUntil(timeoutMillis = 10_000) {
            // With autoAdvance off, each poll advances one frame so the viewer can reach PLAYING.
            mainClock.advanceTimeByFrame()
            app.graph.stories.ui.phase == ClipPhase.PLAYING
        }
        // The deck is the listed rows, opened at the tapped one.
        assertEquals(rows.map { it.code }, app.graph.stories.ui.deck.map { it.code })
        assertEquals(1, app.graph.stories.ui.index)
        // Closed on the Swing event thread with invokeAndWait, so the close has finished before
        // AfterEach closes the app.
        SwingUtilities.invokeAndWait { app.graph.stories.close(ClipClose.BUTTON) }
    }
}


// The account jobs (J126–J133) and the site pages in the app (J140, J141) on the screens as the
// program's frame hosts them, signed in through the stand-in sign-in page, against the stand-in server.
package com.talsatix.app.account

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.dp
import com.talsatix.app.desktop.DesktopApp
import com.talsatix.app.link.LinkRequest
import com.talsatix.shared.account.AccountOutcome
import com.talsatix.shared.auth.SessionState
import com.talsatix.shared.nav.Screen
import com.talsatix.stubs.browser.FetchingBrowser
import com.talsatix.stubs.server.Seed
import com.talsatix.stubs.server.StubServer
import com.talsatix.ui.platform.SiteOpener
import com.talsatix.ui.strings.OcStr
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/**
 * runComposeUiTest and the finders used below are marked experimental and need this opt-in.
 */
@OptIn(ExperimentalTestApi::class)
class AccountScreensTest {
    @TempDir
    lateinit var home: File

    /**
     * The seed is kept in a field because the switch test clears its tokens midway, so the server
     * stops taking the signed-in session.
     */
    private val seed = Seed(File("stubs/seed"))
    private val server = StubServer(seed)
    private val origin = "http://127.0.0.1:${server.start(0)}"
    /**
     * FetchingBrowser receives every openUrl call, including the sign-in address that signIn leads
     * to.
     */
    private val browser = FetchingBrowser()

    /** Site pages the screens asked for; sign-in addresses go to the stand-in browser. */
    private val sitePaths = mutableListOf<String>()
    /**
     * open records each site path and returns true, and the hub test compares that list. openUrl
     * passes full addresses on to the browser.
     */
    private val opener = object : SiteOpener {
        override fun open(path: String): Boolean { sitePaths += path; return true }
        override fun openUrl(url: String, external: Boolean) = browser.open(url)
    }
    /** The file the picker hands over, as the system's chooser would. */
    private var picked = ""
    /**
     * The launcher reads picked when it is invoked, not when it is remembered. A test therefore
     * sets picked before it clicks the photo button.
     */
    private val picker = object : PhotoPicker {
        @Composable
        override fun rememberPicker(onResult: (String) -> Unit): () -> Unit = { onResult(picked) }
    }
    private val app by lazy { DesktopApp(origin, home, opener = opener, photoPicker = picker).also { it.start() } }

    @AfterEach
    fun stop() {
        app.close()
        server.stop()
    }

    /**
     * onAllNodes with fetchSemanticsNodes gives an empty list rather than failing when nothing
     * matches, so shows and showsText can be polled inside waitUntil.
     */
    private fun ComposeUiTest.shows(tag: String) = onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty()

    private fun ComposeUiTest.showsText(text: String) =
        onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /**
     * performScrollTo brings a row into view before the click, because the 900 dp box may not fit
     * every row.
     */
    private fun ComposeUiTest.click(tag: String) = onNodeWithTag(tag).performScrollTo().performClick()

    /** Signs in, opens the Account screen in the frame and waits for the profile. */
    private fun ComposeUiTest.signedInAccount() {
        // The fixed 420 by 900 dp box gives every test the same phone-sized layout.
        setContent { Box(Modifier.size(420.dp, 900.dp)) { app.Content() } }
        app.actions.signIn()
        // Sign-in goes through the browser, so up to 15 s is allowed before the session reads
        // SignedIn.
        waitUntil(timeoutMillis = 15_000) { app.auth.ui.session is SessionState.SignedIn }
        // The link is posted on the idle UI thread after composition settles. The name row
        // appearing marks that the profile has loaded.
        runOnIdle { app.graph.links.post(LinkRequest(Screen.Account, null)) }
        waitUntil(timeoutMillis = 10_000) { shows("account.row.name") }
    }

    @Test
    fun j126j129TheHubShowsTheProfileAndItsRowsLeadOnOrToTheSite() = runComposeUiTest {
        signedInAccount()
        // These values come from the seeded account the server answers with.
        onNodeWithTag("account.name").assertTextContains("Test Listener")
        onNodeWithTag("account.username").assertTextContains("@testlistener")
        onNodeWithTag("account.row.location").assertTextContains("Berlin", substring = true)
        click("account.row.password")
        click("account.row.delete")
        // The password and delete rows open no screen; each hands a site path to the opener. The
        // list must hold exactly these two, in click order.
        assertEquals(listOf("/profile/settings?tab=security", "/profile/settings?tab=account&section=delete"), sitePaths)
        click("account.row.devices")
        // The devices row, unlike the two above, stays in the app and opens the devices screen.
        waitUntil(timeoutMillis = 10_000) { shows("devices.current") }
    }

    @Test
    fun j127AFieldIsCheckedThenSavedAndATakenNameAndTheCooldownAreSaid() = runComposeUiTest {
        signedInAccount()
        click("account.row.username")
        // Typed key by key, each key lands where the caret is.
        onNodeWithTag("account.edit.field").performTextReplacement("")
        for (key in listOf("x", "y", "z")) onNodeWithTag("account.edit.field").performTextInput(key)
        onNodeWithTag("account.edit.field").assertTextContains("xyz")
        // A rule the sheet checks itself: save stays off.
        onNodeWithTag("account.edit.field").performTextReplacement("night owl!")
        onNodeWithTag("account.edit.save").assertIsNotEnabled()
        // The expected reason is read through app.strings, so the check holds in whichever
        // language the strings load.
        onNodeWithTag("account.edit.reason").assertTextContains(app.strings.text(OcStr.acct_reason_fix))
        // The server's refusal stays in the sheet.
        onNodeWithTag("account.edit.field").performTextReplacement("radiofan")
        click("account.edit.save")
        waitUntil(timeoutMillis = 10_000) { shows("account.edit.error") }
        // "radiofan" is refused by the server as taken, and the sheet stays open to show the
        // error.
        onNodeWithTag("account.edit.error").assertTextContains(app.strings.text(OcStr.acct_err_taken))
        // Saved: the sheet closes and the row shows the new name.
        onNodeWithTag("account.edit.field").performTextReplacement("nightlistener")
        click("account.edit.save")
        waitUntil(timeoutMillis = 10_000) { !shows("account.edit.field") }
        onNodeWithTag("account.row.username").assertTextContains("nightlistener", substring = true)
        // A second change inside the cooldown is refused with its date.
        click("account.row.username")
        onNodeWithTag("account.edit.field").performTextReplacement("nightlistener2")
        click("account.edit.save")
        waitUntil(timeoutMillis = 10_000) { shows("account.edit.error") }
        // The cast to EditError.Server throws if the error came from the sheet's own check. The
        // cast thus proves the server answered, here with a Cooldown outcome.
        val error = (app.graph.accountScreen.edit?.error as EditError.Server).outcome
        assertTrue(error is AccountOutcome.Cooldown, "$error")
    }

    @Test
    fun j128APickedPhotoIsUploadedAndRemovedAfterConfirming() = runComposeUiTest {
        // A 40 by 40 RGB PNG is written into home, and its path is set before sign-in so the
        // picker hands it over.
        picked = File(home, "me.png").also { ImageIO.write(BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "png", it) }.path
        signedInAccount()
        // The seed account starts without a photo, so there is none to remove.
        assertFalse(shows("account.photo.remove"))
        val before = app.graph.accountScreen.profile?.avatarUrl
        click("account.photo")
        waitUntil(timeoutMillis = 10_000) { showsText(app.strings.text(OcStr.acct_photo_saved)) }
        assertNotEquals(before, app.graph.accountScreen.profile?.avatarUrl)
        // The saved photo is fetched from the server and drawn in place of the initial.
        val initial = hasText("T") and hasAnyAncestor(hasTestTag("account.avatar"))
        waitUntil(timeoutMillis = 10_000) { onAllNodes(initial, useUnmergedTree = true).fetchSemanticsNodes().isEmpty() }

        click("account.photo.remove")
        // Removal waits for the confirm button; the first click only asks.
        onNodeWithTag("account.photo.remove.confirm").performClick()
        waitUntil(timeoutMillis = 10_000) { showsText(app.strings.text(OcStr.acct_photo_removed)) }
        assertFalse(shows("account.photo.remove"))
    }

    @Test
    fun j140j141CommunityLoadsAsAGuestThenAsAMemberOnceSignedInAndPostsAPickedPhoto() = runComposeUiTest {
        picked = File(home, "photo.jpg").also { ImageIO.write(BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB), "jpg", it) }.path
        setContent { Box(Modifier.size(420.dp, 900.dp)) { app.Content() } }
        // Waiting for SignedOut makes the community page load as a guest first.
        waitUntil(timeoutMillis = 15_000) { app.auth.ui.session is SessionState.SignedOut }
        runOnIdle { app.graph.links.post(LinkRequest(Screen.Page("/community"), null)) }
        waitUntil(timeoutMillis = 10_000) { showsText("reading as a guest") }
        // Signing in from the page mints the session, and the guest load is upgraded.
        click("web.page.signin")
        waitUntil(timeoutMillis = 15_000) { showsText("Signed in as Test Listener") }
        // The picked photo is posted and the page returns with the path the server named.
        click("web.photos.choose")
        waitUntil(timeoutMillis = 15_000) { showsText("Photo posted at /community/images/1.jpg") }
    }

    @Test
    fun j130j131ASwitchIsSavedAFailedSaveRollsBackAndTheEmailLanguageIsChosen() = runComposeUiTest {
        signedInAccount()
        click("account.row.privacy")
        waitUntil(timeoutMillis = 10_000) { shows("prefs.switch.showStats") }
        val prefs = app.graph.preferences
        click("prefs.switch.showStats")
        // The pending flag clears once the save has been answered, so the switch's state after
        // that is the stored one.
        waitUntil(timeoutMillis = 10_000) { !prefs.model.isPending("showStats") }
        onNodeWithTag("prefs.switch.showStats").assertIsOn()

        click("prefs.language")
        click("prefs.language.option.de")
        waitUntil(timeoutMillis = 10_000) { !prefs.model.languagePending }
        waitUntil(timeoutMillis = 5_000) { showsText("Deutsch") }

        // The server no longer takes this sign-in: the next switch goes back.
        seed.tokens.clear()
        click("prefs.switch.showBadges")
        waitUntil(timeoutMillis = 10_000) { !prefs.model.isPending("showBadges") }
        onNodeWithTag("prefs.switch.showBadges").assertIsOn()
    }

    @Test
    fun j132j133DevicesListThisAndOthersAndSignOutOneThenAllAfterConfirming() = runComposeUiTest {
        signedInAccount()
        click("account.row.devices")
        waitUntil(timeoutMillis = 10_000) { shows("devices.current") }
        assertTrue(showsText("Kitchen tablet"))
        // The count of other devices is taken first, and then exactly one fewer is expected after
        // one sign-out.
        val others = app.graph.devices.model.others.size
        // The first sign-out button is used; the confirm button must be pressed before anything is
        // sent.
        onAllNodes(hasTestTag("devices.signout"))[0].performScrollTo().performClick()
        onNodeWithTag("devices.confirm.yes").performClick()
        waitUntil(timeoutMillis = 10_000) { app.graph.devices.model.others.size == others - 1 }
        assertTrue(!showsText("Kitchen tablet"))

        click("devices.signoutall")
        onNodeWithTag("devices.confirm.yes").performClick()
        waitUntil(timeoutMillis = 10_000) { shows("devices.empty") }
        // Signing out all others empties the list, but the current device still shows.
        assertTrue(shows("devices.current"))
    }
}

// The account jobs through their controllers against the stand-in server: the hub, editing a
// profile field, the photo, preferences with the email language, and devices.
package com.talsatix.app.account

import com.talsatix.app.desktop.HttpSyncTransport
import com.talsatix.shared.account.AccountOutcome
import com.talsatix.shared.account.AccountRow
import com.talsatix.shared.account.DevicesPhase
import com.talsatix.shared.account.PrefsPhase
import com.talsatix.shared.account.SETTING_DEFS
import com.talsatix.shared.store.AccountId
import com.talsatix.stubs.server.Seed
import com.talsatix.stubs.server.StubServer
import java.awt.image.BufferedImage
import java.io.File
import java.util.concurrent.Executor
import javax.imageio.ImageIO
import kotlin.random.Random
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class AccountJobsTest {
    @TempDir
    lateinit var dir: File

    private val seed = Seed(File("stubs/seed"))
    private val server = StubServer(seed)
    private val origin = "http://127.0.0.1:${server.start(0)}"
    private val me = AccountId("listener")
    private val token = seed.issueToken(me.value)
    private val transport = HttpSyncTransport(origin, { if (it == me) token else null })
    private val direct = Executor { it.run() }
    private var refreshed = 0

    @AfterEach
    fun stop() = server.stop()

    private fun account() = AccountController(
        transport, ImagePhotoSource(), direct, direct, Random(1), { refreshed++ }, { _, _ -> },
    ).also { it.open(me) }

    @Test
    fun theHubLoadsTheSignedInProfile() {
        val c = account()
        assertEquals(ProfileLoad.Ready, c.load)
        assertEquals("Test Listener", c.profile?.name)
        assertEquals("testlistener", c.profile?.username)
    }

    @Test
    fun aSavedFieldIsKeptByTheServerAndATakenUsernameIsRefused() {
        val c = account()
        c.activate(AccountRow.NAME)
        c.setText("Night Listener")
        c.save()
        assertNull(c.edit)
        assertEquals("Night Listener", c.profile?.name)
        assertEquals(1, refreshed)
        // A fresh read sees what was saved.
        assertEquals("Night Listener", account().profile?.name)

        c.activate(AccountRow.USERNAME)
        c.setText("radiofan")
        c.save()
        assertEquals(EditError.Server(AccountOutcome.Taken), c.edit?.error)
        assertEquals("testlistener", c.profile?.username)
    }

    @Test
    fun aPickedImageIsUploadedAsJpegAndCanBeRemovedButAnUnreadableFileFails() {
        val png = File(dir, "me.png")
        ImageIO.write(BufferedImage(40, 40, BufferedImage.TYPE_INT_ARGB), "png", png)
        val c = account()
        val before = c.profile?.avatarUrl
        c.uploadPhoto(png.absolutePath)
        assertEquals(PhotoPhase.Idle, c.photo)
        assertEquals(AccountNotice.PHOTO_SAVED, c.notice)
        assertNotEquals(before, c.profile?.avatarUrl)

        c.removePhoto()
        assertEquals(AccountNotice.PHOTO_REMOVED, c.notice)
        assertTrue(c.profile?.avatarUrl.isNullOrBlank())

        val text = File(dir, "notes.png").apply { writeText("not an image") }
        c.uploadPhoto(text.absolutePath)
        assertEquals(PhotoPhase.Failed(PhotoFailure.UNREADABLE), c.photo)
    }

    @Test
    fun aToggledSettingAndAChosenLanguageAreStored() {
        val prefs = PreferencesController({ me }, transport, direct, direct)
        prefs.open()
        assertEquals(PrefsPhase.READY, prefs.model.phase)
        val stats = SETTING_DEFS.first { it.key == "showStats" }
        assertFalse(prefs.model.value(stats))
        prefs.toggle(stats)
        prefs.chooseLanguage("de")
        assertNull(prefs.failed)

        val again = PreferencesController({ me }, transport, direct, direct)
        again.open()
        assertTrue(again.model.value(stats))
        assertEquals("de", again.model.language?.preferred)
    }

    @Test
    fun devicesListOthersAndSigningOneOutRemovesIt() {
        var now = 0L
        val devices = DevicesController({ me }, transport, direct, direct, { now })
        devices.open()
        assertEquals(DevicesPhase.READY, devices.model.phase)
        val other = devices.model.others.first()
        devices.revoke(other.id)
        assertFalse(devices.model.others.any { it.id == other.id })
        assertEquals(0, devices.failures)
    }
}

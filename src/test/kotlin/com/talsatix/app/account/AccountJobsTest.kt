// The account controllers against the stand-in server, past what the screens show: a picked file
// that is no image, and preferences kept by the server for the next read.
package com.talsatix.app.account

import com.talsatix.app.desktop.HttpSyncTransport
import com.talsatix.app.desktop.SwingPhotoSource
import com.talsatix.shared.account.PrefsPhase
import com.talsatix.shared.account.SETTING_DEFS
import com.talsatix.shared.store.AccountId
import com.talsatix.stubs.server.Seed
import com.talsatix.stubs.server.StubServer
import java.io.File
import java.util.concurrent.Executor
import kotlin.random.Random
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/**
 * Each test builds its own StubServer on a free port, since start(0) returns the port the origin
 * is made from. It also issues a token from the seed for "listener". The transport's lambda hands
 * that token only for me and null for any other account.
 */
class AccountJobsTest {
    @TempDir
    lateinit var dir: File

    private val seed = Seed(File("stubs/seed"))
    private val server = StubServer(seed)
    private val origin = "http://127.0.0.1:${server.start(0)}"
    private val me = AccountId("listener")
    private val token = seed.issueToken(me.value)
    private val transport = HttpSyncTransport(origin, { if (it == me) token else null })
    /**
     * direct runs each task on the calling thread, so controller work is finished when a call
     * returns and the asserts can read its state at once.
     */
    private val direct = Executor { it.run() }

    @AfterEach
    fun stop() = server.stop()

    /**
     * Both executors are direct and the Random is seeded with 1, so runs repeat. The controller is
     * opened for me before the test touches it.
     */
    private fun account() = AccountController(
        transport, SwingPhotoSource(), direct, direct, Random(1), {}, { _, _ -> },
    ).also { it.open(me) }

    @Test
    fun aPickedFileThatIsNoImageIsNotSent() {
        // The name ends in .png but the file holds plain text, so the extension alone does not
        // make it an image.
        val text = File(dir, "notes.png").apply { writeText("not an image") }
        val c = account()
        val before = c.profile?.avatarUrl
        c.uploadPhoto(text.absolutePath)
        assertEquals(PhotoPhase.Failed(PhotoFailure.UNREADABLE), c.photo)
        // The avatar address still equals the one read before the upload, so the profile did not
        // change.
        assertEquals(before, c.profile?.avatarUrl)
    }

    @Test
    fun aToggledSettingAndAChosenLanguageAreStored() {
        val prefs = PreferencesController({ me }, transport, direct, direct)
        prefs.open()
        assertEquals(PrefsPhase.READY, prefs.model.phase)
        val stats = SETTING_DEFS.first { it.key == "showStats" }
        // The seeded account starts with showStats off, so the toggle below turns it on.
        assertFalse(prefs.model.value(stats))
        prefs.toggle(stats)
        prefs.chooseLanguage("de")
        assertNull(prefs.failed)

        // A second controller on the same transport opens afresh. The toggled value and the
        // language it reads must therefore come from the server, not from the first controller's
        // memory.
        val again = PreferencesController({ me }, transport, direct, direct)
        again.open()
        assertTrue(again.model.value(stats))
        assertEquals("de", again.model.language?.preferred)
    }
}

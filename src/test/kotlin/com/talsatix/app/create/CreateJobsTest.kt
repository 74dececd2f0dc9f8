// Creating a station draft and submitting it through CreateController against the stand-in server,
// with the draft kept in files.
package com.talsatix.app.create

import com.talsatix.app.desktop.HttpSyncTransport
import com.talsatix.shared.create.SubmitField
import com.talsatix.stubs.server.Seed
import com.talsatix.stubs.server.StubServer
import java.io.File
import java.util.concurrent.Executor
import kotlin.random.Random
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class CreateJobsTest {
    @TempDir
    lateinit var dir: File

    private val server = StubServer(Seed(File("stubs/seed")))
    private val transport = HttpSyncTransport("http://127.0.0.1:${server.start(0)}")
    private val direct = Executor { it.run() }
    /**
     * Holds the delayed runs the controller schedules; tests run them by hand to play the passing
     * of the delay.
     */
    private val pending = mutableListOf<() -> Unit>()

    @AfterEach
    fun stop() = server.stop()

    /**
     * Builds a controller over a file-backed draft store in the shared temp folder and opens it
     * with null. Each call reads whatever the previous controller left on disk, which is how the
     * tests see a later launch. The scheduler lambda only queues into pending, and the seed makes
     * Random repeatable.
     */
    private fun create(seed: Int) = CreateController(
        FilesDraftStore(FolderDraftFiles(dir)), transport, direct, direct, direct,
        { _, run -> pending += run }, Random(seed), { _, _ -> },
    ).also { it.open(null) }

    /**
     * Sets the four fields the second test needs for a valid draft: name, stream, country and
     * submitter email.
     */
    private fun CreateController.fill(stream: String) {
        edit(SubmitField.NAME, "Harbour Radio")
        edit(SubmitField.STREAM, stream)
        chooseCountry("de", "Germany")
        edit(SubmitField.SUBMITTER_EMAIL, "me@example.org")
    }

    @Test
    fun aDelayedSaveWritesTheDraftAndTheNextOpenResumesIt() {
        val c = create(1)
        c.edit(SubmitField.NAME, "Harbour")
        c.edit(SubmitField.NAME, "Harbour Radio")
        // Edits alone write nothing: the save sits queued in pending.
        assertFalse(File(dir, "station-draft.json").exists())
        pending.forEach { it() }
        assertTrue(File(dir, "station-draft.json").exists())
        // A fresh controller on the same folder reads back the last edit, not the first.
        assertEquals("Harbour Radio", create(2).draft.name)
    }

    @Test
    fun aSentDraftIsGoneTheSubmitterIsRememberedAndAResentStreamIsADuplicate() {
        val c = create(3)
        c.fill("https://streams.example.net/harbour")
        assertTrue(c.valid)
        c.submit()
        // Every executor is direct, so the submit has its answer by the next line.
        assertEquals(CreatePhase.Sent("Harbour Radio", "me@example.org"), c.phase)
        assertFalse(File(dir, "station-draft.json").exists())

        val next = create(4)
        // The draft file was deleted on send, yet the submitter email still comes back.
        assertEquals("me@example.org", next.draft.submitterEmail)
        next.fill("https://streams.example.net/harbour")
        next.submit()
        // The server refuses the same stream again, so the phase goes back to Editing with the
        // error on the stream field.
        assertEquals(CreatePhase.Editing, next.phase)
        assertEquals(ShownError.Duplicate, next.errorFor(SubmitField.STREAM))
        // The refusal blocks a resend until the field is edited.
        assertFalse(next.valid)
        next.edit(SubmitField.STREAM, "https://streams.example.net/harbour2")
        assertTrue(next.valid)
    }
}

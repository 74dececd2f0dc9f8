package com.talsatix.app.create

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.talsatix.shared.create.StationDraft
import com.talsatix.shared.create.SubmitField
import com.talsatix.shared.create.SubmitOutcome
import com.talsatix.shared.create.Submitter
import com.talsatix.shared.create.decodeDraft
import com.talsatix.shared.create.decodeSubmitter
import com.talsatix.shared.create.encodeDraft
import com.talsatix.shared.create.encodeSubmitter
import com.talsatix.shared.create.fieldProblem
import com.talsatix.shared.create.firstMissing
import com.talsatix.shared.create.newSubmissionKey
import com.talsatix.shared.create.submissionOutcome
import com.talsatix.shared.create.submissionRequest
import com.talsatix.shared.create.submitLimit
import com.talsatix.shared.create.suggestDraft
import com.talsatix.shared.create.validateDraft
import com.talsatix.shared.sources.radiobrowser.RbStation
import com.talsatix.shared.sync.SyncAnswer
import com.talsatix.shared.sync.SyncTransport
import com.talsatix.shared.sync.UnreachableReason
import java.util.concurrent.Executor
import kotlin.random.Random

/**
 * The Create panel's behaviour — open, type, suggest, submit — as a state
 * machine. Every transition happens on [main]. Disk and the network hop to
 * [io] and [net] and return through [main]. `ticket` discards a send's reply
 * after a reset; `generation` supersedes a pending save. The delayed save is
 * injected as [later].
 */
class CreateController(
    private val store: DraftStore,
    private val transport: SyncTransport,
    private val io: Executor,
    private val net: Executor,
    private val main: Executor,
    private val later: (Long, () -> Unit) -> Unit,
    private val random: Random,
    private val log: (String, String) -> Unit,
) {
    /** Logs one line under the create tag. */
    private fun say(line: String) = log("OcCreate", line)

    /** False until [open]'s one-shot resume has read whatever was saved. */
    var ready by mutableStateOf(false)
        private set

    var draft by mutableStateOf(StationDraft(newSubmissionKey(random)))
        private set

    var phase by mutableStateOf<CreatePhase>(CreatePhase.Editing)
        private set

    var banner by mutableStateOf<CreateBanner?>(null)
        private set

    /** Fields the user has left once — their local problem shows from then on. */
    private var touched by mutableStateOf(setOf<SubmitField>())

    /** A refusal lasts until its field is edited again. */
    private var refused by mutableStateOf(mapOf<SubmitField, Boolean>())

    private var opening = false
    private var submitter: Submitter? = null
    private var signedName: String? = null
    private var pendingSuggestion: RbStation? = null
    private var generation = 0
    private var ticket = 0
    private var dirty = false

    fun open(signedInName: String?) {
        // A blank signed-in name counts as none.
        signedName = signedInName?.trim()?.takeIf { it.isNotEmpty() }
        // A finished entry starts fresh.
        if (phase is CreatePhase.Sent) reset()
        if (ready) applySuggestion()
        // A second open while the first read is still in flight must not start another read.
        if (ready || opening) return
        opening = true
        io.execute {
            val saved = store.readDraft()?.let(::decodeDraft)
            val who = store.readSubmitter()?.let(::decodeSubmitter)
            main.execute {
                opening = false
                // Only the first resume to land takes effect.
                if (ready) return@execute
                submitter = who
                draft = saved ?: fresh()
                // A fresh draft is not dirty, so it is never written back until edited.
                dirty = saved != null
                ready = true
                // A suggestion that arrived before the resume finished applies now.
                applySuggestion()
                say("open resumed=${saved != null}")
            }
        }
    }

    /** Pre-fill from a list station; held until the panel is ready, then applied once. */
    fun suggest(station: RbStation) {
        pendingSuggestion = station
        if (ready) applySuggestion()
    }

    private fun applySuggestion() {
        val rb = pendingSuggestion ?: return
        pendingSuggestion = null
        if (phase is CreatePhase.Sent) reset()
        generation++
        touched = emptySet()
        refused = emptyMap()
        banner = null
        draft = suggestDraft(rb, fresh())
        dirty = true
        say("suggest from radio browser")
        schedule()
    }

    private fun fresh(): StationDraft {
        val who = submitter
        return StationDraft(
            key = newSubmissionKey(random),
            submitterName = (who?.name?.takeIf { it.isNotEmpty() }
                ?: signedName ?: "").take(submitLimit(SubmitField.SUBMITTER_NAME)),
            submitterEmail = who?.email ?: "",
        )
    }

    fun edit(field: SubmitField, text: String) {
        if (phase != CreatePhase.Editing) return
        // Cutting before comparing means an over-long paste that matches the current value after
        // the cut changes nothing.
        val cut = text.take(submitLimit(field))
        // An unchanged value neither marks the draft dirty, lifts a refusal, nor delays the save.
        if (cut == draft.value(field)) return
        draft = draft.with(field, cut)
        dirty = true
        if (field in refused) refused = refused - field
        if (banner != null) banner = null
        schedule()
    }

    /**
     * A country choice, not a keystroke: the known code plus its label, set in
     * one move. It lifts a refusal as [edit] does, and the value is marked
     * touched at once.
     */
    fun chooseCountry(code: String, name: String) {
        if (phase != CreatePhase.Editing) return
        draft = draft.copy(countryCode = code.uppercase(), countryName = name)
        dirty = true
        refused = refused - SubmitField.COUNTRY
        touched = touched + SubmitField.COUNTRY
        banner = null
        say("country chosen code=${code.uppercase()}")
        schedule()
    }

    fun touch(field: SubmitField) {
        if (field !in touched) touched = touched + field
    }

    /** What this field shows: a refusal first, else a local problem once touched. */
    fun errorFor(field: SubmitField): ShownError? {
        // The stored flag picks the message: true is a duplicate, false a plain server refusal.
        refused[field]?.let { return if (it) ShownError.Duplicate else ShownError.Server }
        if (field !in touched) return null
        return fieldProblem(draft, field)?.let { ShownError.Local(it) }
    }

    /**
     * Any standing refusal blocks a resubmit until its field is edited.
     */
    val valid: Boolean get() = validateDraft(draft).isEmpty() && refused.isEmpty()
    val missing: SubmitField? get() = firstMissing(draft)

    private fun schedule() {
        val mine = ++generation
        // Only the latest scheduled save runs: edits at 0, 200 and 400 ms leave just the save at
        // 900 ms.
        later(WRITE_DELAY_MS) { if (mine == generation) persistNow() }
    }

    fun persistNow() {
        // Writing before the resume could overwrite the saved draft, and nothing is written while
        // sending or after sending.
        if (!ready || phase != CreatePhase.Editing || !dirty) return
        // This write covers any still-pending delayed save, so that save is made a no-op.
        generation++
        val d = draft
        // A blank draft removes the stored one instead of saving empty fields.
        io.execute { if (d.isBlank()) store.deleteDraft() else store.writeDraft(encodeDraft(d)) }
    }

    fun submit() {
        if (!ready || phase != CreatePhase.Editing || !valid) return
        // The reply is settled against this snapshot, not the draft at reply time.
        val sent = draft
        phase = CreatePhase.Sending
        banner = null
        val mine = ++ticket
        // Supersede the save scheduled by the last keystroke; nothing is
        // written while a send is in flight.
        generation++
        net.execute {
            val answer =
                try {
                    transport.exchange(submissionRequest(sent))
                } catch (e: Exception) {
                    SyncAnswer.Unreachable(UnreachableReason.CONNECTION)
                }
            // A reply that lands after a reset or a newer send is dropped.
            main.execute { if (mine == ticket) settle(sent, answer) }
        }
    }

    /** One log line per reply: the status and a short key prefix, never the response body. */
    private fun settle(sent: StationDraft, answer: SyncAnswer) {
        val status = (answer as? SyncAnswer.Http)?.status?.toString() ?: "none"
        say("submit status=$status auth=none key=${sent.key.take(6)}")
        when (val outcome = submissionOutcome(answer)) {
            SubmitOutcome.Sent -> {
                // Sent blocks edits and saves; the next open or suggestion starts fresh.
                phase = CreatePhase.Sent(sent.name.trim(), sent.submitterEmail.trim())
                val who = Submitter(sent.submitterName.trim(), sent.submitterEmail.trim())
                submitter = who
                // Remembered, so the next entry starts with them already filled in.
                io.execute {
                    store.deleteDraft()
                    store.writeSubmitter(encodeSubmitter(who))
                }
                say("sent")
            }
            is SubmitOutcome.Refused -> {
                phase = CreatePhase.Editing
                // Keyed by field, so a second refusal of the same field replaces the first.
                refused = refused + (outcome.field to outcome.duplicate)
                // A pre-filled value the server turned down must show, exactly
                // like one the user typed.
                touched = touched + outcome.field
                say("refused field=${outcome.field.wire}")
            }
            is SubmitOutcome.Limited -> fail(CreateBanner.Limited(outcome.seconds), "limited")
            SubmitOutcome.Paused -> fail(CreateBanner.Paused, "paused")
            SubmitOutcome.Offline -> fail(CreateBanner.Offline, "offline")
            SubmitOutcome.Rejected -> fail(CreateBanner.Rejected, "rejected")
        }
    }

    private fun fail(banner: CreateBanner, word: String) {
        phase = CreatePhase.Editing
        this.banner = banner
        say("failed $word")
    }

    /** Back to a clean, fresh draft. */
    fun reset() {
        // Dropping the in-flight reply and the pending save keeps either from touching the fresh
        // draft.
        ticket++
        dirty = false
        generation++
        phase = CreatePhase.Editing
        banner = null
        touched = emptySet()
        refused = emptyMap()
        // The fresh draft keeps the remembered submitter's details.
        draft = fresh()
    }

    /** Gone on disk and gone in memory. */
    fun discard() {
        say("discard")
        reset()
        io.execute { store.deleteDraft() }
    }

    private companion object {
        /** Delay after the last edit before the draft is saved. */
        const val WRITE_DELAY_MS = 500L
    }
}

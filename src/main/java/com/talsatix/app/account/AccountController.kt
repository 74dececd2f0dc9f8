package com.talsatix.app.account

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.talsatix.shared.account.AccountOutcome
import com.talsatix.shared.account.AccountRow
import com.talsatix.shared.account.AccountRows
import com.talsatix.shared.account.Multipart
import com.talsatix.shared.account.Profile
import com.talsatix.shared.account.ProfileDraft
import com.talsatix.shared.account.ProfileField
import com.talsatix.shared.account.ProfileRules
import com.talsatix.shared.account.ProfileWire
import com.talsatix.shared.account.RowAction
import com.talsatix.shared.account.accountOutcome
import com.talsatix.shared.account.avatarRemoveRequest
import com.talsatix.shared.account.profileReadRequest
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.sync.SyncAnswer
import com.talsatix.shared.sync.SyncRequest
import com.talsatix.shared.sync.SyncTransport
import com.talsatix.shared.sync.UnreachableReason
import java.util.concurrent.Executor
import kotlin.random.Random

/**
 * Owns the account screen state. The composables read these snapshot
 * fields and call only the user gestures; the profile read, the save and
 * the photo upload or removal run on `net` and are applied on `main`.
 *
 *   • One read at a time per account: only the answer of the latest read
 *     is applied. [load] is LOADING until a first answer arrives; a read
 *     failing before any answer leaves [load] FAILED. A later read
 *     failing keeps the last answer.
 *   • One save at a time: [EditSession.busy] is set first and a second
 *     save is refused while it is set.
 */
class AccountController(
    private val transport: SyncTransport,
    private val photos: PhotoSource,
    private val net: Executor,
    private val main: Executor,
    private val random: Random,
    /** Called after a successful save or photo change so the app re-reads the session. */
    private val refreshSession: () -> Unit,
    private val log: (category: String, line: String) -> Unit,
) {
    private var account: AccountId? = null
    private var loadTicket: Int = 0

    /** Cleared only when the account changes; a reload keeps the last
     * answer until a new one arrives. */
    var profile by mutableStateOf<Profile?>(null)
        private set
    var load by mutableStateOf<ProfileLoad>(ProfileLoad.Loading)
        private set
    var edit by mutableStateOf<EditSession?>(null)
        private set
    var photo by mutableStateOf<PhotoPhase>(PhotoPhase.Idle)
        private set
    var notice by mutableStateOf<AccountNotice?>(null)
        private set

    private fun say(line: String) = log("OcAccount", line)

    /** Opens the screen for [who]. The state resets only when the account
     * changes; the profile is re-read either way. */
    fun open(who: AccountId) {
        // Reopening the same account keeps the open draft, the photo phase and the notice.
        if (account != who) {
            account = who
            profile = null
            edit = null
            photo = PhotoPhase.Idle
            notice = null
        }
        say("open")
        reload()
    }

    /** Reads the profile off `net` and applies the answer on `main`; the
     * answer of an older read is ignored. */
    fun reload() {
        val who = account ?: return
        loadTicket++
        val ticket = loadTicket
        // LOADING is shown only while there is no profile; a reload keeps the last answer on
        // screen.
        if (profile == null) load = ProfileLoad.Loading
        net.execute {
            val answer = exchange(profileReadRequest(who))
            val outcome = accountOutcome(answer)
            // A profile counts only when the body carries the authenticated marker.
            val identity = (outcome as? AccountOutcome.Done)?.profile
                ?.takeIf { ProfileWire.authenticated((answer as? SyncAnswer.Http)?.body.orEmpty()) }
            main.execute {
                // Drops the answer of any read started before the latest one. Opening another
                // account also starts a new read, so an answer for the previous account always
                // lands here with an old ticket.
                if (ticket != loadTicket) return@execute
                // A Done answer without the authenticated marker is logged, and later stored, as
                // Failed.
                say("load result=${word(if (outcome is AccountOutcome.Done && identity == null) AccountOutcome.Failed else outcome)}")
                when {
                    identity != null -> {
                        profile = identity
                        load = ProfileLoad.Ready
                        // Rebase any open draft onto the fresh identity,
                        // keeping the operator's typed edits.
                        edit = edit?.let {
                            // The draft is rebuilt on the new profile with the same edits, so a
                            // Conflict re-read shows the server's values under the typed ones.
                            EditSession(it.field, ProfileDraft(identity, it.draft.edits), it.busy, it.error)
                        }
                    }
                    // No profile has arrived yet, so the failure is shown. A Done answer that
                    // failed the marker check counts as Failed.
                    profile == null -> load = ProfileLoad.Failed(
                        if (outcome is AccountOutcome.Done) AccountOutcome.Failed else outcome,
                    )
                    else -> load = ProfileLoad.Ready
                }
            }
        }
    }

    /** A tap on an account row (see [AccountRows]): editable fields open
     * the edit sheet; the action is returned to the caller. */
    fun activate(row: AccountRow): RowAction {
        val action = AccountRows.action(row)
        say("row=${row.name} action=${actionWord(action)}")
        if (action is RowAction.Edit) startEdit(action.field)
        return action
    }

    private fun startEdit(field: ProfileField) {
        val p = profile ?: return
        // An open sheet blocks a second one, even for another field.
        if (edit != null) return // one sheet at a time
        edit = EditSession(field, ProfileDraft(p))
        say("edit open field=${field.name}")
    }

    /** Text typed into the sheet, cut to the field's limit. Ignored while
     * a save is in flight; clears any earlier error. */
    fun setText(text: String) {
        val e = edit ?: return
        if (e.busy) return
        // Any edit resets the error and keeps the sheet idle.
        edit = EditSession(e.field, e.draft.with(e.field, cutTo(e.field, text)), false, null)
    }

    /** Cuts typed text to the field's [ProfileRules] limit, keeping its
     * start and counting a surrogate pair as one character. */
    private fun cutTo(field: ProfileField, text: String): String {
        val cutoff = ProfileRules.limit(field)
        // Text within the limit is returned unchanged.
        if (ProfileRules.length(text) <= cutoff) return text
        var kept = 0
        var end = 0
        while (end < text.length && kept < cutoff) {
            // A high surrogate followed by another char is taken as one character. For limit 3,
            // "a😀bc" keeps "a😀b" (end = 4).
            if (text[end].isHighSurrogate() && end + 1 < text.length) end += 2 else end += 1
            kept++
        }
        return text.substring(0, end)
    }

    fun cancelEdit() {
        if (edit == null) return
        say("edit cancel")
        edit = null
    }

    /** Why a save can't run right now, or null when it can. */
    fun saveBlock(): SaveBlock? {
        // With no sheet open, a save is reported as having nothing to send.
        val e = edit ?: return SaveBlock.UNCHANGED
        return when {
            e.busy -> SaveBlock.BUSY
            e.draft.changed().isEmpty() -> SaveBlock.UNCHANGED
            !e.draft.canSave() -> SaveBlock.FIX
            else -> null
        }
    }

    /** Sends the draft's changes. Refused while a save is in flight; an
     * invalid or unchanged draft is never sent. */
    fun save() {
        val e = edit ?: return
        val who = account ?: return
        if (saveBlock() != null) return
        val request = e.draft.request(who) ?: return
        // busy is set before the request leaves, so a second save and further typing are refused
        // until finishSave runs.
        edit = EditSession(e.field, e.draft, busy = true, error = null)
        val fields = e.draft.changed().keys.joinToString(",") { it.name }
        net.execute {
            val outcome = accountOutcome(exchange(request))
            main.execute { finishSave(e.field, fields, outcome) }
        }
    }

    private fun finishSave(field: ProfileField, fields: String, outcome: AccountOutcome) {
        // If the sheet was cancelled, even a successful answer is dropped: profile is not updated
        // and refreshSession is not called.
        val e = edit ?: return // sheet dismissed meanwhile — nothing to apply
        say("save fields=$fields result=${word(outcome)}")
        if (outcome is AccountOutcome.Done) {
            val fresh = outcome.profile
            if (fresh != null) {
                profile = fresh
            } else {
                // Saved but the answer carried no profile: re-read it.
                reload()
            }
            // Closing the sheet also lets startEdit open a new one.
            edit = null
            refreshSession()
            return
        }
        // Failed: the operator's draft stays, with the server's reason.
        edit = EditSession(field, e.draft, busy = false, error = EditError.Server(outcome))
        // The re-read rebases the kept draft onto the server's current profile.
        if (outcome is AccountOutcome.Conflict) {
            // Re-read; the open draft keeps its typed edits.
            reload()
        }
    }

    /** Uploads the picked photo as multipart. A prepared temp file is
     * cleaned up whether or not the upload succeeds. */
    fun uploadPhoto(source: String) {
        val who = account ?: return
        // Only one upload or removal at a time; a second call while Busy does nothing.
        if (photo == PhotoPhase.Busy) return
        photo = PhotoPhase.Busy
        notice = null
        say("photo picked")
        net.execute {
            when (val prepared = photos.prepare(source)) {
                // Reported the same way as a server TooLarge answer, through photoDone.
                PhotoResult.TooLarge -> main.execute { photoDone(AccountOutcome.TooLarge) }
                PhotoResult.Unreadable -> main.execute { photoFailed(PhotoFailure.UNREADABLE, "unreadable") }
                is PhotoResult.Ready -> try {
                    // 5 MiB upload cap
                    if (prepared.bytes.size > 5_242_880) {
                        main.execute { photoDone(AccountOutcome.TooLarge) }
                    } else {
                        val boundary = Multipart.newBoundary(random)
                        val body = Multipart.fileBody(
                            boundary, "avatar.jpg", "image/jpeg", prepared.bytes,
                        )
                        val request = SyncRequest(
                            who, "POST", "/api/v2/user/avatar", null, null, true,
                            rawBody = body,
                            contentType = Multipart.contentType(boundary),
                        )
                        say("photo sending bytes=${prepared.bytes.size}")
                        val outcome = accountOutcome(exchange(request))
                        main.execute { photoDone(outcome) }
                    }
                } finally {
                    // Runs on `net` even if building the body throws. The temp file may be gone
                    // before photoDone runs on `main`.
                    prepared.cleanup()
                }
            }
        }
    }

    /** Removes the profile photo. */
    fun removePhoto() {
        val who = account ?: return
        if (photo == PhotoPhase.Busy) return
        photo = PhotoPhase.Busy
        notice = null
        net.execute {
            val outcome = accountOutcome(exchange(avatarRemoveRequest(who)))
            main.execute { photoDone(outcome, removed = true) }
        }
    }

    private fun photoDone(outcome: AccountOutcome, removed: Boolean = false) {
        say("photo ${if (removed) "remove" else "upload"} result=${word(outcome)}")
        if (outcome is AccountOutcome.Done) {
            val fresh = outcome.profile
            // A Done answer with no profile triggers a re-read instead.
            if (fresh != null) profile = fresh else reload()
            photo = PhotoPhase.Idle
            notice = if (removed) AccountNotice.PHOTO_REMOVED else AccountNotice.PHOTO_SAVED
            refreshSession()
        } else {
            // Map the failure to a reason the operator can act on.
            when (outcome) {
                AccountOutcome.TooLarge -> photoFailed(PhotoFailure.TOO_BIG)
                AccountOutcome.Unsupported -> photoFailed(PhotoFailure.UNSUPPORTED)
                is AccountOutcome.Limited -> photoFailed(PhotoFailure.LIMITED)
                AccountOutcome.Paused -> photoFailed(PhotoFailure.PAUSED)
                AccountOutcome.NotAvailable -> photoFailed(PhotoFailure.NOT_AVAILABLE)
                AccountOutcome.Offline -> photoFailed(PhotoFailure.OFFLINE)
                else -> photoFailed(PhotoFailure.FAILED)
            }
        }
    }

    private fun photoFailed(reason: PhotoFailure, why: String? = null) {
        if (why != null) say("photo result=$why")
        photo = PhotoPhase.Failed(reason)
    }

    fun dismissPhotoNotice() {
        // Clears the success notice and any failure line alike.
        notice = null
        // Only a failure returns to Idle; an upload still in flight stays Busy.
        if (photo is PhotoPhase.Failed) photo = PhotoPhase.Idle
    }

    /** A transport exception counts as unreachable. */
    private fun exchange(request: SyncRequest): SyncAnswer = try {
        transport.exchange(request)
    } catch (_: Exception) {
        // Any thrown Exception is treated as a connection failure, so callers always get an
        // answer. An Error is not caught.
        SyncAnswer.Unreachable(UnreachableReason.CONNECTION)
    }

    companion object {
        /**
         * The `when` is exhaustive, so a new outcome must get a word here before this compiles.
         */
        fun word(o: AccountOutcome): String = when (o) {
            is AccountOutcome.Done -> "ok"
            AccountOutcome.Failed -> "failed"
            AccountOutcome.Invalid -> "invalid"
            AccountOutcome.Unavailable -> "unavailable"
            is AccountOutcome.Cooldown -> "cooldown"
            AccountOutcome.Taken -> "taken"
            AccountOutcome.Conflict -> "conflict"
            AccountOutcome.TooLarge -> "toolarge"
            AccountOutcome.Unsupported -> "unsupported"
            is AccountOutcome.Limited -> "limited"
            AccountOutcome.NotAvailable -> "notavailable"
            AccountOutcome.Paused -> "paused"
            AccountOutcome.Offline -> "offline"
        }

        fun actionWord(a: RowAction): String = when (a) {
            is RowAction.Edit -> "EDIT"
            RowAction.Preferences -> "PREFERENCES"
            RowAction.Devices -> "DEVICES"
            is RowAction.Site -> "SITE"
        }
    }
}

package com.talsatix.app.library

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.talsatix.shared.platform.ocNowMs
import com.talsatix.shared.sources.AddOutcome
import com.talsatix.shared.sources.FollowedSource
import com.talsatix.shared.sources.PersonalFeedError
import com.talsatix.shared.sources.PersonalResult
import com.talsatix.shared.sources.RefreshBudget
import com.talsatix.shared.sources.isPersonalId
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.LocalStore
import java.util.concurrent.Executor

/**
 * Drives the personal-feeds UI state. Work is split across injected executors:
 *  - [io] background executor (local-store reads),
 *  - [main] main-thread executor for snapshot-state writes,
 *  - [net] worker for blocking calls (add/import/remove),
 *  - [nowMs] the app clock.
 */
class PersonalFeedsController(
    private val store: () -> LocalStore,
    private val account: () -> AccountId,
    private val io: Executor,
    private val main: Executor,
    private val net: Executor,
    private val followed: FollowedSource,
    private val log: (String) -> Unit,
    private val nowMs: () -> Long = { ocNowMs() },
) {
    // Replaced as a whole through copy() on each change, so one write updates busy and last
    // together.
    var ui by mutableStateOf(PersonalUi())
        private set

    /** The last outcome the add sheet filed into the library. */
    var filed: PersonalOutcome? = null

    /** Re-reads the personal follows from the local store. */
    fun reload() {
        io.execute {
            val rows = try {
                store().sourceFeeds(account()).filter { isPersonalId(it.show_id) }.map {
                    // The display name drops a leading "pf:" from the id, so "pf:abc" shows as
                    // "abc"; ids without it show unchanged.
                    PersonalRow(it.show_id, it.show_id.removePrefix("pf:"), it.show_title ?: it.show_id.removePrefix("pf:"), it.image_url)
                }
            } catch (e: Exception) {
                // A failed store read shows an empty list rather than keeping the previous rows.
                emptyList()
            }
            main.execute { ui = ui.copy(rows = rows) }
        }
    }

    /** Clears the last outcome. */
    fun clearOutcome() { main.execute { ui = ui.copy(outcome = null) } }

    fun add(feedUrl: String) {
        if (!begin()) return
        net.execute {
            val acct = account()
            val outcome = when (val result = followed.personal.add(acct, feedUrl)) {
                is AddOutcome.Show -> {
                    PersonalOutcome.Following(result.id, result.slug, result.title, result.alreadyFollowed)
                }
                is AddOutcome.Personal -> {
                    // A private follow changes the personal follow set: refresh it before finishing.
                    followed.syncPersonal(budget())
                    PersonalOutcome.PrivateAdded(result.alreadyFollowed)
                }
                is AddOutcome.Failed -> {
                    PersonalOutcome.Failed(result.error)
                }
            }
            finish(outcome)
        }
    }

    fun importOpml(bytes: ByteArray) {
        if (!begin()) return
        net.execute {
            val outcome = when (val result = followed.personal.importOpml(account(), bytes)) {
                is PersonalResult.Ok -> {
                    val s = result.value
                    // Only refresh when private follows were actually added.
                    if (s.addedPrivate > 0) {
                        followed.syncPersonal(budget())
                    }
                    PersonalOutcome.Imported(s)
                }
                is PersonalResult.Err -> {
                    PersonalOutcome.Failed(result.error)
                }
            }
            finish(outcome)
        }
    }

    /** Removes one personal follow, then reloads. */
    fun remove(row: PersonalRow) {
        // remove() skips begin(): it neither checks nor sets busy, so it can run alongside an add
        // or import.
        net.execute {
            when (val result = followed.personal.remove(account(), row.feedId)) {
                is PersonalResult.Ok -> {
                    followed.syncPersonal(budget())
                }
                is PersonalResult.Err -> {
                    // The row is already gone upstream: resync the follow set.
                    if (result.error == PersonalFeedError.NOT_FOUND) {
                        followed.syncPersonal(budget())
                    }
                }
            }
            // Reload runs after every result, including errors other than NOT_FOUND, which trigger
            // no resync.
            reload()
        }
    }

    /** Entry guard shared by add/import. */
    private fun begin(): Boolean {
        // Runs on the caller's thread before any work is queued, so busy is already true when a
        // second add or import arrives, and that call is dropped.
        if (ui.busy) return false
        // The device account gets SIGNED_OUT without busy being set, so nothing has to clear it
        // later.
        if (account() == AccountId.DEVICE) {
            ui = ui.copy(outcome = PersonalOutcome.Failed(PersonalFeedError.SIGNED_OUT))
            return false
        }
        ui = ui.copy(busy = true, outcome = null)
        return true
    }

    private fun finish(outcome: PersonalOutcome) {
        // Only the outcome's class name is logged, never the URL, title or error code.
        log("personal feeds result=${outcome::class.simpleName}")
        // Busy clears for Failed too, so the next add or import is accepted.
        main.execute { ui = ui.copy(busy = false, outcome = outcome) }
        reload()
    }

    // A fresh budget per sync, stamped with the current clock time.
    private fun budget(): RefreshBudget =
        RefreshBudget.phoneForeground(nowMs(), false)
}

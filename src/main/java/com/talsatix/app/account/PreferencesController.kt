package com.talsatix.app.account

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.talsatix.shared.account.EMAIL_LANGUAGES
import com.talsatix.shared.account.PrefsModel
import com.talsatix.shared.account.PrefsPhase
import com.talsatix.shared.account.SettingDef
import com.talsatix.shared.account.languageRequest
import com.talsatix.shared.account.languageWriteRequest
import com.talsatix.shared.account.parseLanguage
import com.talsatix.shared.account.parseSettings
import com.talsatix.shared.account.settingWriteRequest
import com.talsatix.shared.account.settingsRequest
import com.talsatix.shared.auth.DeviceWire
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.sync.SyncAnswer
import com.talsatix.shared.sync.SyncRequest
import com.talsatix.shared.sync.SyncTransport
import java.util.concurrent.Executor

private const val TAG = "OcPrefs"

/**
 * State and actions for the preferences screen: loads the account's settings and language,
 * and writes single changes optimistically, rolling them back when the server refuses.
 */
class PreferencesController(
    private val account: () -> AccountId?,
    private val transport: SyncTransport,
    private val net: Executor,
    private val main: Executor,
    private val log: (String, String) -> Unit = { _, _ -> },
) {
    var model by mutableStateOf(PrefsModel())
        private set

    /** Which write failed: a setting key, or [PREFS_FAILED_LANGUAGE]. */
    var failed by mutableStateOf<String?>(null)
        private set

    /** Bumped on every [open], so a late answer from an earlier run is dropped. */
    private var ticket = 0

    /** The account this screen's model describes, so a re-opened screen skips the blank. */
    private var openAccount: AccountId? = null

    private fun say(line: String) = log(TAG, line)

    // Any exception from the transport becomes null and is handled like no answer: DOWN on load,
    // FAIL on writes.
    private fun send(request: SyncRequest): SyncAnswer? =
    try {
        transport.exchange(request)
    } catch (_: Exception) {
        null
    }

    /** True for an HTTP answer with a 2xx status. */
    private fun ok(answer: SyncAnswer?): Boolean =
        answer is SyncAnswer.Http && answer.status in 200..299

    fun failedShown() = say("failed shown " + if (failed == PREFS_FAILED_LANGUAGE) "language" else "setting")

    fun clearFailed() { failed = null }

    fun open() {
        // Without an account nothing changes, not even the ticket.
        val owner = account() ?: return
        ticket++
        val myTicket = ticket
        failed = null
        // Same account re-opened: keep what was on screen while it is checked again.
        model = if (openAccount == owner) model.loading() else PrefsModel().loading()
        openAccount = owner

        net.execute {
            val settings = send(settingsRequest(owner))
            // Only ask for the language when the settings answered 200.
            val language = (settings as? SyncAnswer.Http)
                ?.takeIf { it.status == 200 }
                ?.let { send(languageRequest(owner)) }
            main.execute {
                // Drop the answer if open ran again or the account changed meanwhile, since it
                // would describe a stale run.
                if (myTicket != ticket || account() != owner) return@execute
                applyLoad(settings, language)
            }
        }
    }

    private fun applyLoad(settings: SyncAnswer?, language: SyncAnswer?) {
        val http = settings as? SyncAnswer.Http
        if (http == null) {
            model = model.failed(true);  say("load result=DOWN"); return
        }
        // A 405, or a 403 with DEVICE_TOKEN_SCOPE, means this sign-in cannot use the screen, so it
        // is shown as unavailable rather than failed.
        if (http.status == 405 || (http.status == 403 && DeviceWire.errorCode(http) == "DEVICE_TOKEN_SCOPE")) {
            model = model.unavailable();  say("load result=NOT_AVAILABLE status=${http.status}"); return
        }
        // Only a 200 with a parseable body loads; any other status, including other 2xx, counts as
        // a failure.
        val values = if (http.status == 200) parseSettings(http.body) else null
        if (values == null) {
            model = model.failed(false);  say("load result=FAIL status=${http.status}"); return
        }
        // A missing or unreadable language leaves lang null while the settings still load.
        val lang = (language as? SyncAnswer.Http)?.takeIf { it.status == 200 }?.let { parseLanguage(it.body) }
        model = model.loaded(values, lang)
        say("load result=OK switches=${values.size} language=${lang != null}")
    }

    fun toggle(def: SettingDef) {
        val owner = account() ?: return
        val m = model
        // Only one write per key runs at a time; a tap while that key is pending is ignored, which
        // keeps previous from holding an unconfirmed value.
        if (m.phase != PrefsPhase.READY || m.isPending(def.key)) return
        val previous = m.value(def)
        val optimistic = !previous
        model = m.toggled(def.key, optimistic)
        failed = null
        // The ticket is read, not bumped, so a reopen during the write discards this answer and
        // the reload wins.
        val myTicket = ticket

        net.execute {
            val answer = send(settingWriteRequest(owner, def, optimistic))
            val accepted = ok(answer)
            main.execute {
                if (myTicket != ticket || account() != owner) return@execute
                model = if (accepted) model.settled(def.key) else model.rolledBack(def.key, previous)
                if (!accepted) failed = def.key
                say("write section=${def.section.wire} result=${if (accepted) "OK" else "FAIL"}")
            }
        }
    }

    /**
     * Swap to [code], or back to following the site with null.
     */
    fun chooseLanguage(code: String?) {
        val owner = account() ?: return
        val m = model
        // Nothing to change until the language state has loaded.
        val current = m.language ?: return
        if (m.phase != PrefsPhase.READY || m.languagePending) return
        // Codes outside the offered list are ignored.
        if (code != null && code !in EMAIL_LANGUAGES) return
        val previous = current
        // Picking the current preference sends nothing.
        if (previous.preferred == code) return
        model = m.languageChosen(code)
        failed = null
        val myTicket = ticket

        net.execute {
            val answer = send(languageWriteRequest(owner, code))
            // The stored language is read only from a 200; any other 2xx is still accepted, with
            // stored null.
            val stored = (answer as? SyncAnswer.Http)?.takeIf { it.status == 200 }
                ?.let { parseLanguage(it.body) }
            val accepted = ok(answer)
            main.execute {
                if (myTicket != ticket || account() != owner) return@execute
                model = if (accepted) model.languageSettled(stored) else model.languageRolledBack(previous)
                if (!accepted) failed = PREFS_FAILED_LANGUAGE
                say("language result=${if (accepted) "OK" else "FAIL"} follow_site=${code == null}")
            }
        }
    }
}

/** Value of [PreferencesController.failed] when the language write failed. */
const val PREFS_FAILED_LANGUAGE = "language"

package com.talsatix.app.account

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import com.talsatix.app.ui.OcBottomSheet
import com.talsatix.shared.account.AccountOutcome
import com.talsatix.shared.account.AccountRow
import com.talsatix.shared.account.FieldProblem
import com.talsatix.shared.account.ProfileField
import com.talsatix.shared.account.ProfileRules
import com.talsatix.ui.platform.ocDefaultLocaleTag
import com.talsatix.ui.platform.ocMediumDate
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/** The hub's row labels. */
private fun rowLabel(row: AccountRow): OcStr = when (row) {
    AccountRow.NAME -> OcStr.acct_row_name
    AccountRow.USERNAME -> OcStr.acct_row_username
    AccountRow.BIO -> OcStr.acct_row_bio
    AccountRow.LOCATION -> OcStr.acct_row_location
    AccountRow.WEBSITE -> OcStr.acct_row_website
    AccountRow.PRIVACY -> OcStr.acct_row_privacy
    AccountRow.EMAIL_LANGUAGE -> OcStr.acct_row_email_language
    AccountRow.DEVICES -> OcStr.acct_row_devices
    AccountRow.PASSWORD -> OcStr.acct_row_password
    AccountRow.EMAIL -> OcStr.acct_row_email
    AccountRow.DELETE -> OcStr.acct_row_delete
}

/**
 * Edit a single text field. A rules problem on an unsent draft and a
 * save problem returned by the server ride the same slot.
 */
@Composable
private fun EditSheet(
    account: AccountController,
    edit: EditSession,
    offline: Boolean,
    onSite: () -> Unit,
) {
    val field = edit.field
    val title = ocString(fieldLabel(field))
    val focus = remember { FocusRequester() }
    val value = edit.draft.value(field)
    val dirty = !edit.draft.changed().isEmpty()
    // An untouched draft shows no rules problem, even if the stored value already breaks the
    // rules; Save stays disabled until something changes.
    val clientProblem = if (dirty) edit.draft.problem(field) else null
    val serverOutcome = (edit.error as? EditError.Server)?.outcome
    val block = account.saveBlock()
    val colors = MaterialTheme.colorScheme
    OcBottomSheet(onDismissRequest = account::cancelEdit, skipPartiallyExpanded = true, title) {
        // NotAvailable replaces the field entirely, so the only ways forward are the website or
        // closing.
        when (serverOutcome) {
            AccountOutcome.NotAvailable -> {
                Sentence(ocString(OcStr.acct_not_available))
                Action(ctaLabel(OcStr.acct_open_on_site), Role.Primary, onClick = onSite)
                Action(ocString(OcStr.sheet_close), Role.Secondary, onClick = account::cancelEdit)
            }
            else -> {
                // A rules problem on the draft wins over the server outcome; the server text shows
                // only while the draft passes the rules. Every field but BIO is single-line.
                Field(
                    value = value,
                    label = title,
                    error = clientProblem?.let { problemText(it, field) } ?: serverOutcome?.let { serverText(it) },
                    hint = hintFor(field),
                    modifier = Modifier.focusRequester(focus),
                    singleLine = field != ProfileField.BIO,
                    onValueChange = { edit.draft.set(field, it) },
                )
                // Save needs all of these: a change, no rules problem, no save in flight for any
                // field, no save block, and a connection. The spinner shows only when the save in
                // flight is for this field.
                Action(
                    label = ctaLabel(OcStr.acct_save),
                    leadingIcon = Icons.Outlined.Lock,
                    role = Role.Primary,
                    enabled = dirty && clientProblem == null && account.saving == null && block == null && !offline,
                    loading = account.saving == field,
                    onClick = account::saveEdit,
                )
                Action(ocString(OcStr.actions_cancel), Role.Tertiary, onClick = account::cancelEdit)
            }
        }
        // Focus on open only.
        LaunchedEffect(focus) { focus.requestFocus() }
    }
}

/** An example under a field; null for the other fields. */
@Composable
private fun hintFor(field: ProfileField): String? = when (field) {
    ProfileField.USERNAME -> ocString(OcStr.acct_hint_username)
    ProfileField.BIO -> ocString(OcStr.acct_hint_bio)
    ProfileField.WEBSITE -> ocString(OcStr.acct_hint_website)
    else -> null
}

@Composable
private fun problemText(problem: FieldProblem, field: ProfileField): String = when (problem) {
    // The stated maximum comes from ProfileRules, so the message follows the rule's limit for each
    // field.
    FieldProblem.TOO_LONG -> ocString(OcStr.acct_err_too_long, ProfileRules.limit(field).toString())
    FieldProblem.TOO_SHORT -> ocString(OcStr.acct_err_too_short, "3")
    FieldProblem.BAD_CHARS -> ocString(OcStr.acct_err_chars)
    FieldProblem.BAD_URL -> ocString(OcStr.acct_err_url)
    FieldProblem.CONTROL -> ocString(OcStr.acct_err_control)
}

@Composable
private fun serverText(outcome: AccountOutcome): String {
    // Outcomes with no payload are matched by equality; Cooldown and Limited carry data and are
    // matched by type. Any other outcome falls back to the generic failure text.
    return when {
        outcome == AccountOutcome.Taken -> ocString(OcStr.acct_err_taken)
        outcome == AccountOutcome.Unavailable -> ocString(OcStr.acct_err_unavailable)
        outcome is AccountOutcome.Cooldown -> {
            // The date is null when it can't be formatted, and the text then drops the date.
            val date = cooldownDate(outcome.nextChangeAt)
            date?.let { ocString(OcStr.acct_err_cooldown, it) }
                ?: ocString(OcStr.acct_err_cooldown_soon)
        }
        outcome == AccountOutcome.Invalid -> ocString(OcStr.acct_err_invalid)
        outcome == AccountOutcome.Conflict -> ocString(OcStr.acct_err_conflict)
        outcome is AccountOutcome.Limited -> ocString(OcStr.acct_err_limited)
        outcome == AccountOutcome.Paused -> ocString(OcStr.acct_err_paused)
        outcome == AccountOutcome.NotAvailable -> ocString(OcStr.acct_not_available)
        outcome == AccountOutcome.Offline -> ocString(OcStr.acct_offline)
        else -> ocString(OcStr.acct_err_failed)

    }
}

/** The displayed date of a cooldown in the default locale. */
private fun cooldownDate(raw: String): String? = ocMediumDate(ocDefaultLocaleTag(), raw)

@Composable
private fun RemoveSheet(onCancel: () -> Unit, onRemove: () -> Unit) {
    val colors = MaterialTheme.colorScheme
    // The sheet title doubles as the confirm button's label.
    OcBottomSheet(onDismissRequest = onCancel, skipPartiallyExpanded = true, ocString(OcStr.acct_remove_title)) {
        Action(ocString(OcStr.acct_remove_title), Role.Primary, onClick = onRemove)
        Action(ocString(OcStr.actions_cancel), Role.Tertiary, onClick = onCancel)
    }
}

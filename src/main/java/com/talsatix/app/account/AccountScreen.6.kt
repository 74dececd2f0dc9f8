package com.talsatix.app.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.talsatix.app.theme.OcColors
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocTestId
import com.talsatix.app.ui.OcText
import com.talsatix.app.ui.OcTextField
import com.talsatix.shared.account.AccountOutcome
import com.talsatix.shared.account.FieldProblem
import com.talsatix.shared.account.ProfileField
import com.talsatix.shared.account.ProfileRules
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

// Content of the edit sheet: the heading, the input field with its hint and
// problem text, the server message, the save reason and the cancel and save buttons.
@Composable
private fun ColumnScope.EditSheetContent(
    field: ProfileField,
    label: String,
    text: String,
    account: AccountController,
    edit: EditSession,
    offline: Boolean,
    block: SaveBlock?,
    problem: FieldProblem?,
    serverOutcome: AccountOutcome?,
    colors: ColorScheme,
    onOpenSite: () -> Unit,
    focusRequester: FocusRequester,
) {
    // Runs once, when the sheet content first enters composition. requestFocus throws if the
    // FocusRequester is not yet attached to a node, so the failure is swallowed and the field
    // simply opens without focus.
    LaunchedEffect(Unit) { runCatching { focusRequester.requestFocus() } }

    // Scrolls so a three-line bio plus hint, messages and buttons stay reachable when they exceed
    // the sheet height.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = OcDimens.screenPadding)
            .padding(bottom = OcDimens.screenPadding),
        verticalArrangement = Arrangement.spacedBy(OcDimens.gap),
        horizontalAlignment = Alignment.Start,
    ) {
        // Marked as a heading so accessibility services can jump to it.
        Text(
            text = label,
            style = MaterialTheme.typography.headlineSmall,
            color = colors.onBackground,
            modifier = Modifier.semantics { heading() },
        )

        // The handlers are remembered per controller so their identity stays stable across
        // recompositions. The IME handler is also keyed on block, so it checks the current block
        // and saves only when nothing blocks saving.
        OcTextField(
            value = text,
            onValueChange = remember(account) { { value -> account.editTextChanged(value) } },
            label = label,
            testTag = "account.edit.field",
            modifier = Modifier.focusRequester(focusRequester),
            error = problem?.let { problemText(it, field) },
            counter = ocString(OcStr.create_counter, ProfileRules.length(text).toString(), ProfileRules.limit(field).toString()),
            keyboardType = when (field) {
                ProfileField.WEBSITE -> KeyboardType.Uri
                else -> KeyboardType.Text
            },
            capitalization = when (field) {
                // Only NAME and BIO change capitalization. BIO is the one multi-line field, capped
                // at 3 visible lines; every other field is single-line.
                ProfileField.NAME -> KeyboardCapitalization.Words
                ProfileField.BIO -> KeyboardCapitalization.Sentences
                else -> KeyboardCapitalization.None
            },
            singleLine = field != ProfileField.BIO,
            maxLines = if (field == ProfileField.BIO) 3 else 1,
            autoCorrect = true,
            onImeAction = remember(block, account) { { if (block == null) account.save() } },
            enabled = !edit.busy,
        )

        hintFor(field)?.let { hint ->
            Text(
                text = hint,
                style = MaterialTheme.typography.bodySmall,
                color = colors.onSurfaceVariant,
            )
        }

        // The polite live region makes screen readers announce the server message when it appears,
        // without interrupting current speech.
        serverOutcome?.let { outcome ->
            Text(
                text = serverText(outcome),
                modifier = Modifier.ocTestId("account.edit.error").semantics { liveRegion = LiveRegionMode.Polite },
                style = MaterialTheme.typography.bodyMedium,
                color = colors.error,
            )
            // Only the NotAvailable outcome offers a link to the site. Other outcomes show the
            // text alone.
            if (outcome == AccountOutcome.NotAvailable) {
                TextButton(
                    onClick = onOpenSite,
                    modifier = Modifier.heightIn(min = OcDimens.minTouch).ocTestId("account.edit.site"),
                ) { OcText(OcStr.acct_open_on_site, color = OcColors.Luminous) }
            }
        }

        // Order matters: offline takes precedence over both block reasons, and at most one reason
        // is shown.
        val reason = when {
            offline -> ocString(OcStr.acct_reason_offline)
            block == SaveBlock.UNCHANGED -> ocString(OcStr.acct_reason_unchanged)
            block == SaveBlock.FIX -> ocString(OcStr.acct_reason_fix)
            else -> null
        }
        reason?.let {
            Text(
                text = it,
                modifier = Modifier.ocTestId("account.edit.reason"),
                style = MaterialTheme.typography.bodySmall,
                color = colors.onSurfaceVariant,
            )
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(OcDimens.smallGap, Alignment.End),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TextButton(
                onClick = remember(account) { { account.editCancelTapped() } },
                modifier = Modifier.heightIn(min = OcDimens.minTouch).ocTestId("account.edit.cancel"),
            ) { OcText(OcStr.actions_cancel) }

            // Save is enabled only when there is no block and the device is online. While a save
            // is busy, the spinner replaces the label.
            Button(
                onClick = remember(account) { { account.editSaveTapped() } },
                modifier = Modifier.heightIn(min = OcDimens.minTouch).ocTestId("account.edit.save"),
                enabled = block == null && !offline,
            ) {
                if (edit.busy) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(OcDimens.tileBadgeSmall),
                        color = colors.onPrimary,
                        strokeWidth = 2.dp,
                    )
                } else { OcText(OcStr.acct_save) }
            }
        }
    }
}

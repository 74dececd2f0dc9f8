/*
 * Draws the account editor for the signed-in session and sends every user action back to
 * AccountController. The controller holds the state the screen reads: profile, load, photo, notice
 * and edit. The screen calls it through open, reload, activate, setText, save, cancelEdit,
 * saveBlock, uploadPhoto and removePhoto, and recomposes when its state changes. AccountScreen
 * decides what can be edited from the session, the reachability and whether a profile has loaded,
 * then builds the header, the load surface and the grouped rows. The edit sheet shows whenever
 * account.edit is non-null. The remove-photo confirmation is held locally in saveable state. Route
 * rows turn the RowAction returned by activate into the screen callbacks or a site page.
 */
package com.talsatix.app.account

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.talsatix.app.theme.LocalOcColors
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocClickable
import com.talsatix.app.theme.ocTestId
import com.talsatix.app.ui.CardRow
import com.talsatix.app.ui.ConfirmDialog
import com.talsatix.app.ui.ListCard
import com.talsatix.app.ui.OcAvatar
import com.talsatix.app.ui.OcBottomSheet
import com.talsatix.app.ui.OcText
import com.talsatix.app.ui.OcTextField
import com.talsatix.app.ui.SectionLabel
import com.talsatix.app.ui.YouActions
import com.talsatix.app.ui.youInitial
import com.talsatix.shared.account.AccountGroup
import com.talsatix.shared.account.AccountOutcome
import com.talsatix.shared.account.AccountRow
import com.talsatix.shared.account.AccountRows
import com.talsatix.shared.account.FieldProblem
import com.talsatix.shared.account.Profile
import com.talsatix.shared.account.ProfileField
import com.talsatix.shared.account.ProfileRules
import com.talsatix.shared.account.RowAction
import com.talsatix.shared.account.resolveAvatar
import com.talsatix.shared.auth.SessionState
import com.talsatix.shared.sync.Reachability
import com.talsatix.ui.auth.AuthUi
import com.talsatix.ui.icons.OcIcon
import com.talsatix.ui.icons.ocIcon
import com.talsatix.ui.log.UiLog
import com.talsatix.ui.platform.LocalServerOrigin
import com.talsatix.ui.platform.LocalSiteOpener
import com.talsatix.ui.platform.ocDefaultLocaleTag
import com.talsatix.ui.platform.ocMediumDate
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/**
 * Log tag for this screen; the UiLog calls below pass the same text as a literal.
 */
private const val TAG = "OcAccount"
private const val SPOKEN_SEP = ". "
/**
 * Alpha for the scrim over the avatar during an upload; AvatarWithChip writes the same 0.45
 * inline.
 */
private const val SCRIM_ALPHA = 0.45f

/**
 * The account editor for the signed-in session.
 *
 * Renders nothing and closes when no session is signed in. Loads the profile on entry
 * ([AccountController.open]) and shows the header, the profile, preference, device and
 * security sections, and the sign-out button.
 */
@Composable
fun AccountScreen(
    account: AccountController,
    ui: AuthUi,
    actions: YouActions,
    reach: Reachability,
    onPreferences: () -> Unit,
    onDevices: () -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Only a SignedIn session yields an account; every other session state leaves me null and
    // takes the closing path.
    val me = (ui.session as? SessionState.SignedIn)?.account
    if (me == null) {
        // No signed-in session: close, once.
        LaunchedEffect(Unit) { onClose() }
        // Returning here skips every remember and effect below, so nothing of the screen is
        // composed while signed out.
        return
    }

    // Keyed on the account id, so open runs when the screen enters composition and again, with the
    // old effect cancelled, if the signed-in account changes.
    LaunchedEffect(me.account) { account.open(me.account) }

    val site = LocalSiteOpener.current
    // Only DOWN counts as offline; any other reachability value leaves editing to the profile
    // check below.
    val offline = reach == Reachability.DOWN
    // The picker passes the chosen uri, or null when the user backs out, to onPhotoPicked.
    val picker = rememberPhotoPicker { onPhotoPicked(account, it) }

    // Whether the remove-photo confirm sheet is showing.
    var pendingRemove by rememberSaveable { mutableStateOf(false) }

    val profile = account.profile
    // Name fallback chain: a non-blank profile name, then a non-blank session display name, then
    // the username, else empty. For example, a blank profile name with a session display name set
    // shows the session name.
    val displayName = profile?.name?.takeIf { it.isNotBlank() }
        ?: me.displayName?.takeIf { it.isNotBlank() }
        ?: me.username.orEmpty()
    // The profile username wins over the session one, and a blank result becomes null, which hides
    // the "@" line below.
    val username = (profile?.username ?: me.username)?.takeIf { it.isNotBlank() }
    // `resolveAvatar` keeps a full URL and joins a relative path onto the origin.
    val avatarSource = if (profile != null) profile.avatarUrl else me.image
    // Once a profile is loaded, avatarSource above takes its avatarUrl even when that is null or
    // blank, so a removed photo is not replaced by the session image.
    val avatarUrl = resolveAvatar(avatarSource, LocalServerOrigin.current)
    // True only while an upload or removal is running, per PhotoPhase.Busy; it drives the scrim,
    // hides the remove action and ignores avatar taps.
    val busyPhoto = account.photo == PhotoPhase.Busy
    // Editing needs both a loaded profile and a reachable network; this one flag gates the photo
    // pick, photo removal and the profile rows.
    val canEdit = profile != null && !offline
    // The letter shown when there is no avatar image, built from the same name and username shown
    // below.
    val mark = youInitial(displayName, username)

    // The whole page scrolls as one column; the dialog and the sheets are composed after it,
    // outside the scroll.
    Column(
        modifier = modifier
            .fillMaxSize()
            .ocTestId("account.root")
            .verticalScroll(rememberScrollState())
            .padding(horizontal = OcDimens.screenPadding)
            .padding(bottom = OcDimens.screenPadding),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // ── Header: profile picture ───────────────────────────────────────────
        Spacer(Modifier.size(OcDimens.accountHeaderTop))
        // The avatar and its chip share one pick action that does nothing unless canEdit holds and
        // no upload is running.
        AvatarWithChip(
            url = avatarUrl,
            initial = mark,
            name = displayName,
            busy = busyPhoto,
            enabled = canEdit,
            onPick = picker,
        )
        Spacer(Modifier.size(OcDimens.gap))

        // ── Header: identity ──────────────────────────────────────────────────
        Text(
            text = displayName.ifBlank { username.orEmpty() },
            modifier = Modifier.ocTestId("account.name").semantics { heading() },
            style = MaterialTheme.typography.headlineSmall,
            color = MaterialTheme.colorScheme.onBackground,
            textAlign = TextAlign.Center,
        )
        // Shown only when a non-blank username exists, prefixed with "@".
        if (username != null) {
            Text(
                text = "@$username",
                modifier = Modifier.ocTestId("account.username"),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
        }
        // hasPhoto reads the loaded profile only, so removal is never offered before the profile
        // arrives.
        PhotoStatus(
            account = account,
            busy = busyPhoto,
            canEdit = canEdit,
            hasPhoto = profile?.avatarUrl?.isNotBlank() == true,
            onRemove = { pendingRemove = true },
            onSite = { site.open("/profile/settings?tab=account") },
        )
        // An extra line while offline, on top of whatever PhotoStatus shows.
        if (offline) {
            StatusLine(
                text = ocString(OcStr.acct_offline),
                testId = "account.offline",
                error = false,
            )
        }

        Column(Modifier.fillMaxWidth()) {
            // ── Load / failure surface, shown only while no profile is present ──
            when (val load = account.load) {
                // The spinner and the failure card show only while no profile is held, so a reload
                // over a loaded profile keeps the fields visible.
                ProfileLoad.Loading -> if (profile == null) LoadingCard()
                is ProfileLoad.Failed -> if (profile == null) {
                    // Retry goes to reload; the card itself picks between retry and the site link
                    // from the failure outcome.
                    FailedCard(
                        load = load,
                        onRetry = account::reload,
                        onSite = { site.open("/profile/settings?tab=account") },
                    )
                }
                // A ready load draws nothing here; the rows below carry the content.
                ProfileLoad.Ready -> Unit
            }

            // ── Profile fields (name, username, bio, location, website) ───────
            if (profile != null) {
                // The profile label is always first when shown, so it gets the first-label
                // spacing.
                SectionLabel(ocString(OcStr.acct_group_profile), first = true)
                ListCard {
                    // canEdit is passed down so the rows turn inert while offline.
                    ProfileRows(profile, account, canEdit)
                }
            }

            // ── Preferences ───────────────────────────────────────────────────
            SectionLabel(ocString(OcStr.acct_group_preferences), first = profile == null)
            // The preferences label above takes the first-label spacing only when the profile
            // section is absent.
            ListCard {
                PreferenceRows(account, onPreferences, onDevices)
            }

            // ── Devices ───────────────────────────────────────────────────────
            SectionLabel(ocString(OcStr.acct_group_devices))
            ListCard {
                DeviceRows(account, onPreferences, onDevices)
            }

            // ── Security ──────────────────────────────────────────────────────
            SectionLabel(ocString(OcStr.acct_group_security))
            ListCard {
                SecurityRows(account, onPreferences, onDevices)
            }

            Spacer(Modifier.size(OcDimens.gap * 2))
            // Sign-out stays visible but is disabled while the auth layer reports busy.
            OutlinedButton(
                onClick = actions.signOut,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = OcDimens.minTouch)
                    .ocTestId("account.signout"),
                enabled = !ui.busy,
                shape = RoundedCornerShape(16.dp),
            ) { Text(ocString(OcStr.sign_out)) }
        }
    }

    // The confirm state comes from ui.confirm; the dialog sits outside the scrolling column.
    ConfirmDialog(ui.confirm, actions)

    // The open edit sheet, if any.
    account.edit?.let { edit ->
        EditSheet(
            account = account,
            edit = edit,
            offline = offline,
            onSite = { site.open("/profile/settings?tab=account") },
        )
    }

    // Remove-photo confirm sheet.
    if (pendingRemove) {
        // Confirming starts removal on the controller and then clears the flag. The flag is
        // saveable, so an open confirm sheet survives recreation of the activity.
        RemoveSheet(
            onCancel = { pendingRemove = false },
            onRemove = { account.removePhoto(); pendingRemove = false },
        )
    }
}

/**
 * An exhaustive when over the enum with no else, so adding a ProfileField fails to compile until
 * it has a label.
 */
private fun fieldLabel(field: ProfileField): OcStr = when (field) {
    ProfileField.NAME -> OcStr.acct_row_name
    ProfileField.USERNAME -> OcStr.acct_row_username
    ProfileField.BIO -> OcStr.acct_row_bio
    ProfileField.LOCATION -> OcStr.acct_row_location
    ProfileField.WEBSITE -> OcStr.acct_row_website
}

// Stable test ids, one per account row.
private fun rowTestId(account: AccountRow): String = when (account) {
    AccountRow.NAME -> "account.row.name"
    AccountRow.USERNAME -> "account.row.username"
    AccountRow.BIO -> "account.row.bio"
    AccountRow.LOCATION -> "account.row.location"
    AccountRow.WEBSITE -> "account.row.website"
    AccountRow.PRIVACY -> "account.row.privacy"
    AccountRow.EMAIL_LANGUAGE -> "account.row.emaillanguage"
    AccountRow.DEVICES -> "account.row.devices"
    AccountRow.PASSWORD -> "account.row.password"
    AccountRow.EMAIL -> "account.row.email"
    AccountRow.DELETE -> "account.row.delete"
}

// Draws the avatar with its change-photo chip and a busy spinner over the avatar.
@Composable
private fun AvatarWithChip(
    url: String?,
    initial: String,
    name: String,
    busy: Boolean,
    enabled: Boolean,
    onPick: () -> Unit,
) {
    // Builds the avatar with the change-photo chip pinned to its corner and, while busy, a dimmed
    // circle with a spinner over the picture.
    val cs = MaterialTheme.colorScheme
    val changePhoto = ocString(OcStr.acct_change_photo)
    // With a blank name, the avatar is described by its initial instead.
    val who = name.ifBlank { initial }
    // The avatar target speaks both who it shows and the change-photo action, since tapping it
    // also opens the picker.
    val label = "${ocString(OcStr.acct_avatar_of, who)}. $changePhoto"
    // One guarded lambda serves both the avatar and the chip. Taps while disabled or busy are
    // swallowed, and it is rebuilt when any key changes.
    val pick = remember(enabled, busy, onPick) { { if (enabled && !busy) onPick() } }
    // The outer box is the avatar plus half the chip, so the chip can hang past the avatar's
    // bottom-end edge. An avatar of 96 and a chip of 32 would give a box of 112.
    Box(modifier = Modifier.size(OcDimens.accountAvatar + OcDimens.accountChip / 2)) {
        Box(
            modifier = Modifier
                .align(Alignment.TopStart)
                .ocTestId("account.avatar")
                .ocClickable(label, Role.Button, pick),
            contentAlignment = Alignment.Center,
        ) {
            // The trailing lambda is supplied but ignores its argument.
            OcAvatar(url = url, initial = initial, size = OcDimens.accountAvatar) { _ -> }
            if (busy) {
                // The scrim matches the avatar's size and circle clip, so only the picture is
                // dimmed.
                Box(
                    modifier = Modifier
                        .size(OcDimens.accountAvatar)
                        .clip(CircleShape)
                        .background(cs.scrim.copy(alpha = 0.45f)),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(OcDimens.icon),
                        color = cs.onPrimary,
                    )
                }
            }
        }
        // Change-photo chip pinned to the bottom-end corner.
        Box(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .ocTestId("account.photo")
                .ocClickable(changePhoto, Role.Button, pick),
            contentAlignment = Alignment.Center,
        ) {
            // The chip drops to a neutral container colour when editing is locked, so it reads as
            // inactive while still clickable.
            Box(
                modifier = Modifier
                    .size(OcDimens.accountChip)
                    .clip(CircleShape)
                    .background(if (enabled) cs.primary else cs.surfaceContainerHigh),
                contentAlignment = Alignment.Center,
            ) {
                // No content description, because the chip's ocClickable already carries the
                // change-photo label.
                Icon(
                    painter = ocIcon(OcIcon.camera),
                    contentDescription = null,
                    modifier = Modifier.size(OcDimens.accountChipIcon),
                    tint = if (enabled) cs.onPrimary else cs.onSurfaceVariant,
                )
            }
        }
    }
}

// Photo status section of the account screen: shows upload progress, failures and photo notices,
// and offers the site action and the remove action.
@Composable
private fun PhotoStatus(
    account: AccountController,
    busy: Boolean,
    canEdit: Boolean,
    hasPhoto: Boolean,
    onRemove: () -> Unit,
    onSite: () -> Unit,
) {
    // message and isError are assigned in every branch of the when below, which Kotlin's
    // definite-assignment check enforces.
    val message: String?
    val isError: Boolean
    // Stays false unless a photo failure needs the site instead.
    var offerSite = false
    // The photo phase wins over the notice: saved and removed notices show only when the phase is
    // Idle.
    when (val phase = account.photo) {
        PhotoPhase.Busy -> {
            message = ocString(OcStr.acct_photo_uploading)
            isError = false
        }
        is PhotoPhase.Failed -> {
            isError = true
            // Only NOT_AVAILABLE offers the site link; every other failure just shows its text.
            offerSite = phase.reason == PhotoFailure.NOT_AVAILABLE
            // Each PhotoFailure maps to one string, sharing several with the edit-save errors. For
            // example, LIMITED shows the same text as AccountOutcome.Limited.
            message = ocString(
                when (phase.reason) {
                    PhotoFailure.TOO_BIG -> OcStr.acct_photo_too_big
                    PhotoFailure.UNSUPPORTED -> OcStr.acct_photo_unsupported
                    PhotoFailure.UNREADABLE -> OcStr.acct_photo_unreadable
                    PhotoFailure.LIMITED -> OcStr.acct_err_limited
                    PhotoFailure.PAUSED -> OcStr.acct_err_paused
                    PhotoFailure.NOT_AVAILABLE -> OcStr.acct_not_available
                    PhotoFailure.OFFLINE -> OcStr.acct_offline
                    PhotoFailure.FAILED -> OcStr.acct_err_failed
                },
            )
        }
        // With no upload in flight, a pending notice from the controller decides the line.
        PhotoPhase.Idle ->
            when (account.notice) {
                AccountNotice.PHOTO_SAVED -> {
                    message = ocString(OcStr.acct_photo_saved)
                    isError = false
                }
                AccountNotice.PHOTO_REMOVED -> {
                    message = ocString(OcStr.acct_photo_removed)
                    isError = false
                }
                // No notice and no phase message means no status line at all.
                null -> {
                    message = null
                    isError = false
                }
            }
    }
    // Failures use the error colour; progress and notices use the muted one.
    if (message != null) {
        StatusLine(message, "account.notice", isError)
    }
    // Shown under the status line with a globe icon, for the NOT_AVAILABLE failure only.
    if (offerSite) {
        TextButton(
            onClick = onSite,
            modifier = Modifier.heightIn(min = OcDimens.minTouch),
        ) {
            Icon(imageVector = Icons.Outlined.Language, contentDescription = null)
            Text(ocString(OcStr.acct_open_on_site), modifier = Modifier.padding(start = OcDimens.gap / 2))
        }
    }
    // Removal is hidden during an upload or when the loaded profile has no avatar URL.
    if (hasPhoto && !busy) {
        val label = ocString(OcStr.acct_remove_photo)
        Box(
            modifier = Modifier.ocTestId("account.photo.remove")
                .ocClickable(label, role = Role.Button) {
                    // The action stays visible while editing is locked but does nothing then.
                    if (canEdit) onRemove()
                },
            contentAlignment = Alignment.Center,
        ) {
            // The label uses the primary colour only when removal would act, otherwise the muted
            // colour.
            Text(
                label,
                modifier = Modifier.padding(horizontal = OcDimens.gap),
                color =
                    if (canEdit) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelLarge,
            )
        }
    }
}

/**
 * Linha de estado centrada; usa a cor de erro quando [error] é verdadeiro.
 */
@Composable
private fun StatusLine(text: String, testId: String, error: Boolean) {
    // The polite live region makes accessibility services read out a new status without cutting
    // into current speech.
    Text(
        text = text,
        modifier = Modifier
            .padding(top = OcDimens.smallGap)
            .ocTestId(testId)
            .semantics {
                liveRegion = LiveRegionMode.Polite
            },
        style = MaterialTheme.typography.bodyMedium,
        color = if (error) {
            MaterialTheme.colorScheme.error
        } else {
            MaterialTheme.colorScheme.onSurfaceVariant
        },
        textAlign = TextAlign.Center,
    )
}

/**
 * Spinner centrado durante o carregamento.
 */
@Composable
private fun LoadingCard() {
    // Full width with vertical padding, so the spinner sits where the failure card would otherwise
    // appear.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = OcDimens.gap * 2)
            .ocTestId("account.loading"),
        contentAlignment = Alignment.Center,
    ) {
        CircularProgressIndicator(modifier = Modifier.size(OcDimens.icon))
    }
}

/** The hub's row labels. */
private fun rowLabel(row: AccountRow): OcStr = when (row) {
    // The profile rows use the same strings as fieldLabel, so a field and its row read the same.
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
    // The sheet edits the one field named by the session; the title is that field's label.
    val field = edit.field
    val title = ocString(fieldLabel(field))
    val focus = remember { FocusRequester() }
    // The draft counts as dirty when it has any change, so a stored value that breaks the rules is
    // not flagged when the sheet opens untouched.
    val dirty = !edit.draft.changed().isEmpty()
    // A client-side rule problem is computed only for a dirty draft.
    val clientProblem = if (dirty) edit.draft.problem(field) else null
    // Only a Server error carries an outcome; any other EditError leaves this null and shows no
    // server line.
    val serverOutcome = (edit.error as? EditError.Server)?.outcome
    // A null block means saving is allowed; UNCHANGED and FIX each give a reason line below.
    val block = account.saveBlock()
    val colors = MaterialTheme.colorScheme
    // Dismissing the sheet by swipe or scrim cancels the edit on the controller.
    OcBottomSheet(onDismissRequest = account::cancelEdit, skipPartiallyExpanded = true, title) {
        // Read inside the sheet: the host recomposes the typed-in field before this screen, so a
        // value read out here would reach it a frame late and put its caret back.
        val value = (account.edit ?: edit).draft.value(field)
        // The fallback to the captured edit keeps a value for a frame in which account.edit is
        // already null but the sheet is still composed.
        EditSheetContent(
            field, title, value, account, edit, offline, block, clientProblem, serverOutcome, colors,
            onSite, focus,
        )
    }
}

/** An example under a field; null for the other fields. */
@Composable
private fun hintFor(field: ProfileField): String? = when (field) {
    // Only username, bio and website have a hint; name and location return null and show no hint.
    ProfileField.USERNAME -> ocString(OcStr.acct_hint_username)
    ProfileField.BIO -> ocString(OcStr.acct_hint_bio)
    ProfileField.WEBSITE -> ocString(OcStr.acct_hint_website)
    else -> null
}

@Composable
private fun problemText(problem: FieldProblem, field: ProfileField): String = when (problem) {
    // The too-long message shows the field's own limit from ProfileRules.
    FieldProblem.TOO_LONG -> ocString(OcStr.acct_err_too_long, ProfileRules.limit(field).toString())
    FieldProblem.TOO_SHORT -> ocString(OcStr.acct_err_too_short, "3")
    FieldProblem.BAD_CHARS -> ocString(OcStr.acct_err_chars)
    FieldProblem.BAD_URL -> ocString(OcStr.acct_err_url)
    FieldProblem.CONTROL -> ocString(OcStr.acct_err_control)
}

@Composable
private fun serverText(outcome: AccountOutcome): String {
    // Plain outcomes are compared with ==, while Cooldown and Limited carry data and are matched
    // with is. Anything unmatched falls to the generic failure text.
    return when {
        outcome == AccountOutcome.Taken -> ocString(OcStr.acct_err_taken)
        outcome == AccountOutcome.Unavailable -> ocString(OcStr.acct_err_unavailable)
        outcome is AccountOutcome.Cooldown -> {
            // A cooldown shows its next-change date when cooldownDate can format it; a null result
            // falls back to the undated message.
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
    // Dismissing the sheet counts as cancel, so the remove flag is cleared either way.
    val colors = MaterialTheme.colorScheme
    OcBottomSheet(onDismissRequest = onCancel, skipPartiallyExpanded = true, ocString(OcStr.acct_remove_title)) {
        RemovePhotoSheetContent(colors, onConfirm = onRemove, onDismiss = onCancel)
    }
}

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
    // Asks for focus once when the content first composes. requestFocus throws if the requester is
    // not yet attached, and runCatching keeps that from failing the sheet.
    LaunchedEffect(Unit) { runCatching { focusRequester.requestFocus() } }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = OcDimens.screenPadding)
            .padding(bottom = OcDimens.screenPadding),
        verticalArrangement = Arrangement.spacedBy(OcDimens.gap),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = label,
            style = MaterialTheme.typography.headlineSmall,
            color = colors.onBackground,
            modifier = Modifier.semantics { heading() },
        )

        // The field shows the value passed in and writes every keystroke straight to the
        // controller through setText.
        OcTextField(
            value = text,
            onValueChange = remember(account) { { value -> account.setText(value) } },
            label = label,
            testId = "account.edit.field",
            modifier = Modifier.focusRequester(focusRequester),
            error = problem?.let { problemText(it, field) },
            counter = ocString(OcStr.create_counter, ProfileRules.length(text).toString(), ProfileRules.limit(field).toString()),
            keyboardType = when (field) {
                // The website field gets a URI keyboard; all others use text.
                ProfileField.WEBSITE -> KeyboardType.Uri
                else -> KeyboardType.Text
            },
            capitalization = when (field) {
                // Names capitalise words and the bio capitalises sentences; username, location and
                // website get none.
                ProfileField.NAME -> KeyboardCapitalization.Words
                ProfileField.BIO -> KeyboardCapitalization.Sentences
                else -> KeyboardCapitalization.None
            },
            singleLine = field != ProfileField.BIO,
            onDone = remember(block, account) { { if (block == null) account.save() } },
            enabled = !edit.busy,
        )

        // The hint goes under the field, before any server message.
        hintFor(field)?.let { hint ->
            Text(
                text = hint,
                style = MaterialTheme.typography.bodySmall,
                color = colors.onSurfaceVariant,
            )
        }

        // A server failure shows in the error colour and is announced politely.
        serverOutcome?.let { outcome ->
            Text(
                text = serverText(outcome),
                modifier = Modifier.ocTestId("account.edit.error").semantics { liveRegion = LiveRegionMode.Polite },
                style = MaterialTheme.typography.bodyMedium,
                color = colors.error,
            )
            // Only NotAvailable offers the site link, in the app's accent text colour.
            if (outcome == AccountOutcome.NotAvailable) {
                TextButton(
                    onClick = onOpenSite,
                    modifier = Modifier.heightIn(min = OcDimens.minTouch).ocTestId("account.edit.site"),
                ) { OcText(OcStr.acct_open_on_site, color = Color(LocalOcColors.current.accentText)) }
            }
        }

        // Offline is checked first, so its reason replaces the unchanged and fix reasons when both
        // apply.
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

        // Cancel and Save are right-aligned with a small gap.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(OcDimens.smallGap, Alignment.End),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TextButton(
                onClick = remember(account) { { account.cancelEdit() } },
                modifier = Modifier.heightIn(min = OcDimens.minTouch).ocTestId("account.edit.cancel"),
            ) { OcText(OcStr.actions_cancel) }

            // Save needs no block and a reachable network; while busy it shows a small spinner
            // instead of its label.
            Button(
                onClick = remember(account) { { account.save() } },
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

// Content of the remove-photo bottom sheet: its title, body text and the
// confirm and cancel buttons.
@Composable
private fun RemovePhotoSheetContent(
    colors: ColorScheme,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // A scrolling column, so the title, body and both buttons stay reachable on short screens.
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = OcDimens.screenPadding)
                .padding(bottom = OcDimens.screenPadding),
        verticalArrangement = Arrangement.spacedBy(OcDimens.gap),
    ) {
        Text(
            text = ocString(OcStr.acct_remove_title),
            style = MaterialTheme.typography.headlineSmall,
            color = colors.onBackground,
            modifier = Modifier.semantics { heading() },
        )
        Text(
            text = ocString(OcStr.acct_remove_body),
            style = MaterialTheme.typography.bodyMedium,
            color = colors.onSurfaceVariant,
        )
        // The confirm button uses the error colours, because it deletes the photo.
        Button(
            onClick = onConfirm,
            colors =
                ButtonDefaults.buttonColors(
                    containerColor = colors.error,
                    contentColor = colors.onError,
                ),
            modifier =
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = OcDimens.minTouch)
                    .ocTestId("account.photo.remove.confirm"),
        ) { Text(ocString(OcStr.acct_remove)) }
        TextButton(
            onClick = onDismiss,
            modifier = Modifier.fillMaxWidth().heightIn(min = OcDimens.minTouch),
        ) { Text(ocString(OcStr.actions_cancel)) }
    }
}

@Composable
private fun FailedCard(load: ProfileLoad.Failed, onRetry: () -> Unit, onSite: () -> Unit) {
    // NotAvailable swaps the retry button for the site link, since retrying cannot help then.
    val notAvailable = load.outcome == AccountOutcome.NotAvailable
    // Offline and NotAvailable get their own text; every other outcome shows the generic load
    // error.
    val text = when (load.outcome) {
        AccountOutcome.Offline -> ocString(OcStr.acct_offline)
        AccountOutcome.NotAvailable -> ocString(OcStr.acct_not_available)
        else -> ocString(OcStr.acct_load_error)
    }
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = OcDimens.gap).ocTestId("account.error"),
        verticalArrangement = Arrangement.spacedBy(OcDimens.smallGap),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = text,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
        if (notAvailable) {
            Button(
                onClick = onSite,
                modifier = Modifier.heightIn(min = OcDimens.minTouch).ocTestId("account.edit.site"),
            ) { Text(ocString(OcStr.acct_open_on_site)) }
        } else {
            Button(
                onClick = onRetry,
                modifier = Modifier.heightIn(min = OcDimens.minTouch).ocTestId("account.retry"),
            ) { Text(ocString(OcStr.station_retry)) }
        }
    }
}

@Composable
private fun RouteRow(
    account: AccountController,
    row: AccountRow,
    divider: Boolean,
    icon: OcIcon,
    onPreferences: () -> Unit,
    onDevices: () -> Unit,
) {
    // Draws one navigation row: its label, its lead icon, and a trailing icon that shows whether
    // it stays in the app.
    val opener = LocalSiteOpener.current
    val label = ocString(rowLabel(row))
    // Whether a row leaves the app is read from the static AccountRows table. The click itself
    // routes on the value account.activate returns.
    val external = AccountRows.action(row) is RowAction.Site
    // Mark an off-app route explicitly so the user knows it leaves the app.
    val spoken = if (external) label + ". " + ocString(OcStr.common_opens_browser) else label
    // Site rows get the external icon at 16dp; all others get the chevron at 18dp.
    CardRow(
        divider = divider,
        description = spoken,
        title = label,
        leadIcon = icon,
        // External icon for a site route, chevron otherwise.
        trailIcon = if (external) OcIcon.external else OcIcon.chevron,
        trailIconSize = if (external) 16.dp else 18.dp,
        onClick = remember(account, row, onPreferences, onDevices, opener) {
            {
                // activate gives the row's RowAction: Preferences and Devices call the screen
                // callbacks, Site opens its path through the site opener, and Edit needs no
                // routing here.
                when (val a = account.activate(row)) {
                    RowAction.Preferences -> onPreferences()
                    RowAction.Devices -> onDevices()
                    is RowAction.Site -> opener.open(a.path)
                    is RowAction.Edit -> Unit
                }
            }
        },
        titleColor = if (row == AccountRow.DELETE) MaterialTheme.colorScheme.error else null,
        testTag = rowTestId(row),
    )
}

// Result of the system photo picker: a picked uri is uploaded, no uri means the pick was cancelled.
private fun onPhotoPicked(account: AccountController, uri: String?) {
  // A null uri means the picker was closed without a choice; this is logged and nothing is
  // uploaded.
  if (uri != null) {
    account.uploadPhoto(uri)
  } else {
    UiLog.i("OcAccount", "photo cancelled")
  }
}

// Marks a title as a heading for accessibility services.
private val headingSemantics: SemanticsPropertyReceiver.() -> Unit = { heading() }

// Announces changes of a status text politely.
private val politeLiveRegion: SemanticsPropertyReceiver.() -> Unit = { liveRegion = LiveRegionMode.Polite }

/**
 * One card row per editable profile field; the shown value is flattened to a
 * single line and falls back to "not set" when blank.
 */
@Composable
private fun ProfileRows(profile: Profile, account: AccountController, canEdit: Boolean) {
  // Rows come from the PROFILE group in table order. Each row's action must be an Edit, or the
  // cast below throws ClassCastException.
  AccountRows.rows(AccountGroup.PROFILE).forEachIndexed { index, row ->
    val field = (AccountRows.action(row) as RowAction.Edit).field
    val label = ocString(fieldLabel(field))
    // Newlines become spaces and the ends are trimmed, so the row shows one line. For example,
    // "a\nb " shows "a b", and a blank value shows the not-set text.
    val value = profile.value(field).replace('\n', ' ').trim().ifEmpty { ocString(OcStr.acct_not_set) }
    // The arguments are positional: a divider on every row but the first, then the spoken "label.
    // value", the title, no lead icon, the chevron at 18dp, the click and the value. The click
    // calls activate and ignores what it returns.
    CardRow(
      index > 0,
      "$label. $value",
      label,
      null,
      OcIcon.chevron,
      18.dp,
      remember(account, row) { { account.activate(row) } },
      value,
      testTag = rowTestId(row),
      enabled = canEdit,
    )
  }
}

@Composable
private fun PreferenceRows(account: AccountController, onPreferences: () -> Unit, onDevices: () -> Unit) {
  // The first row of each card has no divider; the rows after it draw one.
  RouteRow(account, AccountRow.PRIVACY, false, OcIcon.bell, onPreferences, onDevices)
  RouteRow(account, AccountRow.EMAIL_LANGUAGE, true, OcIcon.languages, onPreferences, onDevices)
}

@Composable
private fun DeviceRows(account: AccountController, onPreferences: () -> Unit, onDevices: () -> Unit) {
  // The devices card holds a single row, so it has no divider.
  RouteRow(account, AccountRow.DEVICES, false, OcIcon.users, onPreferences, onDevices)
}

@Composable
private fun SecurityRows(account: AccountController, onPreferences: () -> Unit, onDevices: () -> Unit) {
  // The delete row comes last in the security card and is drawn in the error colour by RouteRow.
  RouteRow(account, AccountRow.PASSWORD, false, OcIcon.lock, onPreferences, onDevices)
  RouteRow(account, AccountRow.EMAIL, true, OcIcon.mail, onPreferences, onDevices)
  RouteRow(account, AccountRow.DELETE, true, OcIcon.trash, onPreferences, onDevices)
}

// Confirming the remove-photo dialog closes it and removes the photo.
private fun confirmRemovePhoto(account: AccountController, askRemove: MutableState<Boolean>) {
  // The flag is cleared before removal starts, so the confirm sheet closes in the same step.
  askRemove.value = false
  account.removePhoto()
}

private fun onAvatarShown(shown: Boolean) {
  // Logs whether the avatar was shown, under the screen's log tag.
  UiLog.i("OcAccount", "avatar shown=$shown")
}

/** Content of the edit sheet's save button: a spinner with "saving" while busy, else "save". */
@Composable
private fun RowScope.SaveButtonContent(edit: EditSession, colors: ColorScheme) {
  // While busy, the spinner sits before a "saving" label with a small gap; otherwise only the save
  // label shows.
  if (edit.busy) {
    CircularProgressIndicator(
      modifier = Modifier.size(OcDimens.icon),
      color = colors.onPrimary,
    )
    Text(
      ocString(OcStr.acct_saving),
      modifier = Modifier.padding(start = OcDimens.smallGap),
    )
  } else {
    Text(ocString(OcStr.acct_save))
  }
}

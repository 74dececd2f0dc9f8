package com.talsatix.app.account

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocTestId
import com.talsatix.app.ui.ConfirmDialog
import com.talsatix.app.ui.ListCard
import com.talsatix.app.ui.SectionLabel
import com.talsatix.app.ui.YouActions
import com.talsatix.app.ui.youInitial
import com.talsatix.shared.account.AccountRow
import com.talsatix.shared.account.ProfileField
import com.talsatix.shared.account.resolveAvatar
import com.talsatix.shared.auth.SessionState
import com.talsatix.shared.sync.Reachability
import com.talsatix.ui.auth.AuthUi
import com.talsatix.ui.platform.LocalSiteOpener
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

private const val TAG = "OcAccount"
private const val SPOKEN_SEP = ". "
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
    val me = (ui.session as? SessionState.SignedIn)?.account
    if (me == null) {
        // No signed-in session: close, once.
        LaunchedEffect(Unit) { onClose() }
        return
    }

    // Keyed on the account id, so switching to another signed-in account reloads the profile;
    // recomposition alone does not.
    LaunchedEffect(me.account) { account.open(me.account) }

    val site = LocalSiteOpener.current
    val offline = reach == Reachability.DOWN
    val picker = rememberPhotoPicker(onMime = { mime -> account.submitPhoto(mime) })

    // Whether the remove-photo confirm sheet is showing.
    var pendingRemove by rememberSaveable { mutableStateOf(false) }

    val profile = account.profile
    // Blank counts as absent. The order is profile name, then session display name, then session
    // username, then "".
    val displayName = profile?.name?.takeIf { it.isNotBlank() }
        ?: me.displayName?.takeIf { it.isNotBlank() }
        ?: me.username.orEmpty()
    // A blank profile username gives null here and does not fall back to the session username;
    // only a null one does.
    val username = (profile?.username ?: me.username)?.takeIf { it.isNotBlank() }
    // `resolveAvatar` keeps a full URL and joins a relative path onto the origin.
    val avatarSource = if (profile != null) profile.avatarUrl else me.image
    val avatarUrl = resolveAvatar(avatarSource, "https://app-site.example")
    val busyPhoto = account.photo == PhotoPhase.Busy
    // Editing needs both a loaded profile and reachability; offline, every edit control stays
    // disabled.
    val canEdit = profile != null && !offline
    val mark = youInitial(displayName, username)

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
        AvatarWithChip(
            avatarUrl = avatarUrl,
            mark = mark,
            displayName = displayName,
            busy = busyPhoto,
            enabled = canEdit,
            picker = picker,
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
        if (username != null) {
            Text(
                text = "@$username",
                modifier = Modifier.ocTestId("account.username"),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
        }
        PhotoStatus(
            controller = account,
            busy = busyPhoto,
            enabled = canEdit,
            hasAvatar = profile?.avatarUrl?.isNotBlank() == true,
            onAskRemove = { pendingRemove = true },
            onWebFallback = { site.open("/profile/settings?tab=account") },
        )
        if (offline) {
            StatusLine(
                text = ocString(OcStr.acct_offline),
                tag = "account.offline",
                strong = false,
            )
        }

        Column(Modifier.fillMaxWidth()) {
            // ── Load / failure surface, shown only while no profile is present ──
            when (val load = account.load) {
                // Load and failure cards show only while no profile is held, so a later failed
                // reload keeps the last profile on screen.
                ProfileLoad.Loading -> if (profile == null) LoadingCard()
                is ProfileLoad.Failed -> if (profile == null) {
                    FailedCard(
                        fail = load,
                        onRetry = account::reload,
                        onWebFallback = { site.open("/profile/settings?tab=account") },
                    )
                }
                ProfileLoad.Ready -> Unit
            }

            // ── Profile fields (name, username, bio, location, website) ───────
            if (profile != null) {
                SectionLabel(ocString(OcStr.acct_group_profile), first = true)
                ListCard {
                    editableRow(AccountRow.NAME, profile, account, canEdit)
                    Rule()
                    editableRow(AccountRow.USERNAME, profile, account, canEdit)
                    Rule()
                    editableRow(AccountRow.BIO, profile, account, canEdit)
                    Rule()
                    editableRow(AccountRow.LOCATION, profile, account, canEdit)
                    Rule()
                    editableRow(AccountRow.WEBSITE, profile, account, canEdit)
                }
            }

            // ── Preferences ───────────────────────────────────────────────────
            SectionLabel(ocString(OcStr.acct_group_preferences), first = profile == null)
            ListCard {
                navRow(AccountRow.PRIVACY, account, onPreferences, onDevices)
                Rule()
                navRow(AccountRow.EMAIL_LANGUAGE, account, onPreferences, onDevices)
            }

            // ── Devices ───────────────────────────────────────────────────────
            SectionLabel(ocString(OcStr.acct_group_devices))
            ListCard {
                navRow(AccountRow.DEVICES, account, onPreferences, onDevices)
            }

            // ── Security ──────────────────────────────────────────────────────
            SectionLabel(ocString(OcStr.acct_group_security))
            ListCard {
                navRow(AccountRow.PASSWORD, account, onPreferences, onDevices)
                Rule()
                navRow(AccountRow.EMAIL, account, onPreferences, onDevices)
                Rule()
                navRow(AccountRow.DELETE, account, onPreferences, onDevices)
            }

            Spacer(Modifier.size(OcDimens.gap * 2))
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

    // These overlays come after the Column so they draw above the scrolling content.
    ConfirmDialog(ui.confirm, actions)

    // The open edit sheet, if any.
    account.edit?.let { field ->
        EditSheet(
            controller = account,
            field = field,
            offline = offline,
            onWebFallback = { site.open("/profile/settings?tab=account") },
        )
    }

    // Remove-photo confirm sheet.
    if (pendingRemove) {
        RemoveSheet(
            onDismiss = { pendingRemove = false },
            onConfirm = { account.removePhoto(); pendingRemove = false },
        )
    }
}

/**
 * An exhaustive `when`, so a new ProfileField fails to compile until it gets a label.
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

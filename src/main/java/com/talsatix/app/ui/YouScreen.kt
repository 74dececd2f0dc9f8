package com.talsatix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.talsatix.app.catalog.StationCatalogController
import com.talsatix.app.catalog.StationCatalogRow
import com.talsatix.app.playback.RemoteController
import com.talsatix.app.playback.UpNextCard
import com.talsatix.app.player.PlaybackSettingsCard
import com.talsatix.app.player.RemoteSettingsCard
import com.talsatix.app.player.SkipSettings
import com.talsatix.app.store.LibraryController
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocClickable
import com.talsatix.app.theme.ocTestId
import com.talsatix.shared.account.resolveAvatar
import com.talsatix.shared.auth.SessionState
import com.talsatix.shared.auth.SignedOutReason
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.player.AutoUpNextActions
import com.talsatix.ui.auth.AuthUi
import com.talsatix.ui.auth.Confirm
import com.talsatix.ui.auth.Note
import com.talsatix.ui.auth.sessionStr
import com.talsatix.ui.icons.OcIcon
import com.talsatix.ui.icons.ocIcon
import com.talsatix.ui.platform.LocalServerOrigin
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/**
 * This is the default lookup for note and notice keys. It delegates to sessionStr.
 */
internal fun androidSessionTexts(key: String): OcStr? = sessionStr(key)

// Resolves a note's text, formatted with its argument when it has one; empty when the key has no text.
@Composable
private fun noteText(note: Note, texts: (String) -> OcStr?): String {
  val key = texts(note.key) ?: return ""
  val arg = note.arg
  return if (arg != null) ocString(key, arg) else ocString(key)
}

/**
 * The You tab: the account card, the auth notices, the library tile, the signed-in navigation rows,
 * the reset card, the optional settings cards and, once signed in, Sign out.
 *
 * @param ui the mobile auth surface state.
 * @param onAccount opens the account-management screen.
 */
@Composable
fun YouScreen(
  ui: AuthUi,
  actions: YouActions,
  library: LibraryController,
  onLibrary: (() -> Unit)?,
  modifier: Modifier = Modifier,
  onAccount: (() -> Unit)? = null,
  // The navigation handler for the Devices/Preferences rows.
  onScreen: (Screen) -> Unit = {},
  // The autoplay card content; null hides the card.
  autoCard: (@Composable ColumnScope.() -> Unit)? = null,
  // Opens the Up Next screen; null hides the card.
  upNext: AutoUpNextActions? = null,
  // The skip-interval settings; null hides the card.
  skip: SkipSettings? = null,
  // The remote-control settings; null hides the card.
  remote: RemoteController? = null,
  // The custom stations; null hides the card.
  catalog: StationCatalogController? = null,
  // The signed-in status rows, shown inside the account card.
  signInStatus: (@Composable ColumnScope.() -> Unit)? = null,
  texts: (String) -> OcStr? = ::androidSessionTexts,
) {
  // rememberSaveable keeps the reset dialog open across configuration changes and state
  // restoration. A plain remember would close it on rotation.
  val resetOpen = rememberSaveable { mutableStateOf(false) }
  // Scrolls back to the top when requested.
  val scroll = rememberScrollState()
  ScrollToTopOn(scroll)
  val session = ui.session
  // Non-null only while signed in; gates the navigation rows, Sign out and the reset dialog copy.
  val signedIn = session as? SessionState.SignedIn
  // This is read from the composition local. It is consulted only while signed in, to gate the
  // navigation rows.
  val canOpen = LocalCanOpen.current
  Column(
    modifier = modifier.fillMaxSize().verticalScroll(scroll).padding(OcDimens.screenPadding),
    verticalArrangement = Arrangement.spacedBy(OcDimens.gap),
  ) {
    // The account card: signed out, the sign-in block; signed in, the identity card.
    YouCard { AuthSection(ui, onAccount, actions, signInStatus) }

    // The auth surface's inline notices.
    ui.message?.let { Text(noteText(it, texts), color = MaterialTheme.colorScheme.error) }
    // The secondary line and the notice share the muted colour. Only the message uses the error
    // colour, and it is shown first.
    ui.secondary?.let { Text(noteText(it, texts), color = MaterialTheme.colorScheme.onSurfaceVariant) }
    ui.notice?.let { Text(noteText(it, texts), color = MaterialTheme.colorScheme.onSurfaceVariant) }
    // The pending-revoke text falls back to the built-in string when texts has no entry for this
    // key.
    if (ui.revokePending) {
      // The sign-out server revoke is still in flight.
      Text(
        ocString(texts("mobile:signOut.revokePending") ?: OcStr.sign_out_revoke_pending),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
      )
    }

    // The library tile with the account counts; always present.
    LibraryCard(counts = YouCounts.of(library.view), onLibrary = onLibrary)

    // The signed-in navigation rows. Each row is shown only when its screen can be opened, and the
    // card is omitted when neither can.
    if (signedIn != null) {
      // Both checks run before the card is built. That way the card is left out entirely when
      // neither screen can be opened, rather than drawn empty.
      val devicesOpenable = canOpen(Screen.Devices)
      val preferencesOpenable = canOpen(Screen.Preferences)
      if (devicesOpenable || preferencesOpenable) {
        YouCard { DevicesAndSettingsRows(devicesOpenable, onScreen, preferencesOpenable) }
      }
    }

    // Reset is always available, signed in or not.
    YouCard { ResetRow(resetOpen) }

    // These cards appear in this fixed order below Reset. Each one is added only when its argument
    // is non-null.
    autoCard?.let { card -> YouCard { AutoDownloadsRow(card) } }
    upNext?.let { UpNextSection(it) }
    catalog?.let { CatalogSection(it) }
    skip?.let { SoundSection(it) }
    remote?.let { CarSection(it) }

    // Sign out appears only while signed in.
    if (signedIn != null) {
      // Disabled while busy.
      OutlinedButton(
        onClick = actions.signOut,
        modifier = Modifier.fillMaxWidth(),
        enabled = !ui.busy,
      ) { Text(ocString(OcStr.sign_out)) }
    }
  }

  // This is composed outside the scrolling column. It always gets ui.confirm, even when that is
  // null.
  ConfirmDialog(ui.confirm, actions, texts)

  // The reset confirmation; its copy differs by whether the user is signed in.
  if (resetOpen.value) ResetTasteDialog(resetOpen, actions, signedIn != null)
}

// Shows the pending confirmation, if any: sign-out or replacing the signed-in account.
@Composable
fun ConfirmDialog(
    confirm: Confirm?,
    actions: YouActions,
    texts: (String) -> OcStr? = { null },
) {
    // Wording can be overridden by key through texts; a null result, which the default always
    // gives, falls back to the bundled string.
    when (confirm) {
        is Confirm.SignOut -> AlertDialog(
            onDismissRequest = actions.dismissConfirm,
            text = {
                Text(ocString(texts("mobile:signOut.unsentMessage") ?: OcStr.sign_out_unsent_message))
            },
            confirmButton = {
                TextButton(onClick = actions.confirmSignOut) {
                    Text(ocString(OcStr.sign_out_confirm))
                }
            },
            dismissButton = {
                TextButton(onClick = actions.dismissConfirm) {
                    // Back or outside taps also call dismissConfirm, so only the confirm button
                    // signs out.
                    Text(ocString(OcStr.t_keep_signed_in))
                }
            },
        )
        is Confirm.OtherAccount -> AlertDialog(
            onDismissRequest = { actions.confirmOtherAccount(false) },
            text = {
                Text(noteText(confirm.note, texts))
            },
            confirmButton = {
                TextButton(onClick = { actions.confirmOtherAccount(true) }) {
                    // Back or outside taps report false, like Not now, so only this button
                    // replaces the account.
                    Text(ocString(OcStr.t_replace))
                }
            },
            dismissButton = {
                TextButton(onClick = { actions.confirmOtherAccount(false) }) {
                    Text(ocString(OcStr.t_not_now))
                }
            },
        )
        // No pending confirmation, so no dialog is shown.
        null -> Unit
    }
}

@Composable
private fun YouCard(content: @Composable ColumnScope.() -> Unit) {
    // Modifier order matters here: clip comes before background so the fill follows the rounded
    // corners, and padding comes after it so the inset stays inside the coloured panel.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(OcDimens.cardCorner))
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .padding(OcDimens.screenPadding),
        verticalArrangement = Arrangement.spacedBy(OcDimens.smallGap),
        content = content,
    )
}

/** A heading — `titleLarge` + `onSurfaceVariant`. */
@Composable
private fun CardTitle(text: String) {
    // Heading semantics let screen-reader users jump between card titles.
    Text(
        text = text,
        style = MaterialTheme.typography.titleLarge,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.semantics { heading() },
    )
}

/**
 * The avatar — the letter in `onPrimary` on `primary`, or a person glyph on `surface`
 * when there is no letter.
 */
@Composable
private fun Avatar(letter: String?) {
    Box(
        modifier = Modifier
            .size(56.dp)
            .clip(CircleShape)
            .background(if (letter != null) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surface),
        contentAlignment = Alignment.Center,
    ) {
        // Only null shows the glyph; any non-null string, even an empty one, takes this branch on
        // the primary circle.
        if (letter != null) {
            Text(
                text = letter,
                style = MaterialTheme.typography.titleLarge,
                color = MaterialTheme.colorScheme.onPrimary,
            )
        } else {
            // With a null contentDescription, accessibility services skip this glyph.
            Icon(
                painter = ocIcon(OcIcon.user),
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurface,
            )
        }
    }
}

// Signed-out section: avatar, title, subtitle, then either a status slot,
// the pending-browser-flow notice, or the sign-in buttons.
@Composable
private fun ColumnScope.SignedOut(
    ui: AuthUi,
    state: SessionState.SignedOut,
    actions: YouActions,
    status: (@Composable ColumnScope.() -> Unit)?,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(OcDimens.gap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar(null)
        Column(modifier = Modifier.weight(1f)) {
            Text(
                ocString(OcStr.you_signed_out_title),
                style = MaterialTheme.typography.titleLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The subtitle and the benefit rows below are both hidden while a browser flow is
            // pending.
            if (!ui.flowPending) {
                Text(
                    ocString(OcStr.sign_in_subtitle),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }

    if (!ui.flowPending) {
        JoinBenefitRows(joinBenefits(JoinSurface.YOU))
    }

    // A supplied status slot takes precedence over both the pending-flow notice and the sign-in
    // buttons, and the early return keeps either from rendering under it. Benefit rows above still
    // show unless a flow is pending.
    if (status != null) {
        status()
        return
    }

    if (ui.flowPending) {
        Text(
            ocString(OcStr.sign_in_continue_in_browser),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        OutlinedButton(
            onClick = actions.cancelSignIn,
            modifier = Modifier.fillMaxWidth(),
        ) { Text(ocString(OcStr.actions_cancel)) }
        return
    }

    // Only a REVOKED sign-out switches the label to sign-in-again; every other reason uses the
    // default label.
    val primary =
        if (state.reason == SignedOutReason.REVOKED) {
            OcStr.sign_in_again
        } else {
            OcStr.you_sign_in
        }
    // The buttons stay visible but disabled while ui.busy is set.
    JoinButtons(
        signInLabel = primary,
        enabled = !ui.busy,
        onSignIn = actions.signIn,
        onCreate = actions.createAccount,
    )
}

// Identity card shown for a signed-in account: the avatar, the display name, the handle
// and the device name, with an optional chevron when tapping the card opens the account.
@Composable
private fun SignedInIdentity(state: SessionState.SignedIn, onAccount: (() -> Unit)?) {
    val account = state.account
    // Display name wins over username, and with neither the title text is empty rather than null.
    val name = account.displayName ?: account.username ?: ""
    val signedInAs = ocString(OcStr.sign_in_signed_in_as, name)
    val open = ocString(OcStr.acct_title)
    val base = Modifier.fillMaxWidth().ocTestId("account.youcard")
    val half =
        if (onAccount != null) {
            // When a handler is given, the whole card becomes one button whose accessibility label
            // joins the signed-in name with the account title, so screen readers announce a single
            // action.
            base.ocClickable("$signedInAs. $open", Role.Button, onAccount)
        } else {
            base
        }
    Row(
        modifier = half,
        horizontalArrangement = Arrangement.spacedBy(OcDimens.gap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        OcAvatar(
            resolveAvatar(account.image, apiBase = LocalServerOrigin.current),
            youInitial(account.displayName, account.username),
            size = 56.dp,
        )
        // The weight lets the text column take the leftover width, which keeps the chevron at the
        // trailing edge.
        Column(Modifier.weight(1f)) {
            Text(
                name,
                style = MaterialTheme.typography.titleLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // A blank or missing username is skipped so no bare "@" line appears.
            account.username?.takeIf { it.isNotBlank() }?.let {
                Text(
                    "@$it",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            if (account.deviceName.isNotBlank()) {
                Text(
                    account.deviceName,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        if (onAccount != null) {
            // The chevron has no description because the card's click label already names the
            // action.
            Icon(
                painter = ocIcon(OcIcon.chevron),
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * One stat — a large number with its label beneath. [stacked] puts the number
 * to the *left* of the label instead.
 *
 * Only tiles with an [onClick] are clickable.
 */
@Composable
private fun CountTile(
    label: String,
    count: Int,
    onClick: (() -> Unit)?,
    modifier: Modifier = Modifier,
    stacked: Boolean = false,
) {
    // Order matters here. Clip comes before the background and the click, so the fill and the
    // touch ripple follow the rounded corners. Padding comes after the click, so the whole tile,
    // padding included, is the touch target. The click label joins label and count, so a count of
    // 12 reads as "<label>: 12".
    val tap = modifier
        .fillMaxWidth()
        .clip(RoundedCornerShape(OcDimens.cardCorner))
        .background(MaterialTheme.colorScheme.surface)
        .tapOrNot("$label: $count", onClick)
        .padding(OcDimens.smallGap)
    val ink = MaterialTheme.colorScheme.onSurface
    if (stacked) {
        Row(tap, horizontalArrangement = Arrangement.spacedBy(OcDimens.smallGap), verticalAlignment = Alignment.CenterVertically) {
            Text("$count", color = ink, style = MaterialTheme.typography.titleLarge)
            Text(label, color = ink, style = MaterialTheme.typography.bodyMedium)
        }
    } else {
        Column(tap, horizontalAlignment = Alignment.CenterHorizontally) {
            Text("$count", color = ink, style = MaterialTheme.typography.titleLarge)
            // horizontalAlignment only centres the text box. textAlign also centres each line when
            // a label wraps.
            Text(label, color = ink, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
        }
    }
}

/** Makes the modifier a button with [label] when [onClick] is given, else leaves it as is. */
private fun Modifier.tapOrNot(label: String, onClick: (() -> Unit)?): Modifier =
    if (onClick != null) ocClickable(label, Role.Button, onClick) else this

@Composable
private fun NavRow(label: OcStr, icon: OcIcon, id: String? = null, onClick: () -> Unit) {
    // Resolved once so the click label and the visible text are the same string.
    val text = ocString(label)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .ocClickable(text, Role.Button, onClick)
            .then(id?.let { Modifier.ocTestId(it) } ?: Modifier)
            .padding(vertical = OcDimens.smallGap),
        horizontalArrangement = Arrangement.spacedBy(OcDimens.gap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icons get no content description because the row's click label already carries the
        // text.
        Icon(ocIcon(icon), null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(
            text,
            Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyLarge,
        )
        Icon(ocIcon(OcIcon.chevron), null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/* ------- Account ------- */

@Composable
private fun ColumnScope.AuthSection(
  ui: AuthUi,
  onAccount: (() -> Unit)?,
  actions: YouActions,
  signInStatus: (@Composable ColumnScope.() -> Unit)?,
) {
  when (val s = ui.session) {
    is SessionState.SignedOut -> SignedOut(ui, s, actions, signInStatus)
    is SessionState.SignedIn -> SignedInIdentity(s, onAccount)
    // An unavailable or not-yet-known session draws nothing, leaving the section empty rather than
    // showing a sign-in prompt.
    SessionState.Unavailable, null -> Unit
  }
}

/* ------- Configuration (preferences + devices) ------- */

@Composable
private fun ColumnScope.DevicesAndSettingsRows(
  showDevices: Boolean,
  onScreen: (Screen) -> Unit,
  showSettings: Boolean,
) {
  if (showDevices) {
    // Keyed on onScreen, the same click lambda is reused across recompositions until the
    // navigation callback itself changes.
    val onDevices = remember(onScreen) { { onScreen(Screen.Devices) } }
    NavRow(OcStr.account_your_devices, OcIcon.users, "you.devices", onDevices)
  }
  // The divider appears only when both rows are shown, so a lone row never gets a stray separator
  // above or below it.
  if (showDevices && showSettings) {
    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
  }
  if (showSettings) {
    val onSettings = remember(onScreen) { { onScreen(Screen.Preferences) } }
    NavRow(OcStr.you_settings, OcIcon.settings, "you.settings", onSettings)
  }
}

/* ------- Reset your taste ------- */

/**
 * "Reset your taste" row: shows the listening card title and a clickable row that opens the
 * taste reset confirmation.
 */
@Composable
private fun ColumnScope.ResetRow(resetOpen: MutableState<Boolean>) {
  CardTitle(ocString(OcStr.you_listening))
  // Clicking anywhere on the row opens the reset confirmation.
  val openReset = remember(resetOpen) { { resetOpen.value = true } }
  // The whole padded column is the click target, and its accessibility label reuses the visible
  // action text with a button role.
  Column(
    Modifier
      .fillMaxWidth()
      .ocClickable(
        label = ocString(OcStr.taste_reset_action),
        role = Role.Button,
        openReset,
      )
      .padding(vertical = OcDimens.smallGap),
  ) {
    Text(
      ocString(OcStr.taste_reset_action),
      color = MaterialTheme.colorScheme.onSurfaceVariant,
      style = MaterialTheme.typography.bodyLarge,
    )
    Text(
      ocString(OcStr.you_reset_taste_hint),
      color = MaterialTheme.colorScheme.onSurfaceVariant,
      style = MaterialTheme.typography.bodyMedium,
    )
  }
}

/* ------- Automatic downloads ------- */

/**
 * Renders the automatic-downloads card title followed by the supplied card content.
 */
@Composable
private fun ColumnScope.AutoDownloadsRow(autoCard: @Composable ColumnScope.() -> Unit) {
  CardTitle(ocString(OcStr.auto_downloads_card))
  // The card content runs in the same column scope, so it stacks directly under the title.
  autoCard()
}

@Composable
private fun LibraryCard(counts: YouCounts, onLibrary: (() -> Unit)?) {
    YouCard {
        CardTitle(ocString(OcStr.you_library))
        val tiles = listOf(
            OcStr.library_stations to counts.stations,
            OcStr.library_podcasts to counts.podcasts,
            OcStr.library_books to counts.books,
        )
        // At large font scale the tiles can no longer share a row — stack them.
        val stacked = LocalDensity.current.fontScale >= 1.5f
        if (stacked) {
            tiles.forEach { (label, value) -> CountTile(ocString(label), value, onLibrary, stacked = true) }
        } else {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(OcDimens.smallGap),
                verticalAlignment = Alignment.Top,
            ) {
                // weight(1f) gives each of the three tiles an equal third of the width after gaps.
                tiles.forEach { (label, value) -> CountTile(ocString(label), value, onLibrary, Modifier.weight(1f)) }
            }
        }
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        val history = ocString(OcStr.library_history)
        // The row's description joins the label and count, e.g. "History: 12", so it is announced
        // as one item.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .tapOrNot("$history: ${counts.history}", onLibrary),
            horizontalArrangement = Arrangement.spacedBy(OcDimens.smallGap),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) takes the spare width, pushing the count and chevron to the end.
            Text(
                history,
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyLarge,
            )
            Text(
                counts.history.toString(),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyLarge,
            )
            // The chevron appears only when onLibrary is non-null; its null content description
            // leaves it out of the spoken text, since the row's own description already carries
            // the label and count.
            if (onLibrary != null) Icon(ocIcon(OcIcon.chevron), null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

@Composable
private fun UpNextSection(
    upNext: AutoUpNextActions,
) {
    YouCard {
        CardTitle(ocString(OcStr.player_up_next))
        UpNextCard(upNext)
    }
}

@Composable
private fun CatalogSection(
    catalog: StationCatalogController,
) {
    YouCard {
        StationCatalogRow(catalog)
    }
}

@Composable
private fun SoundSection(
    skip: SkipSettings,
) {
    YouCard {
        CardTitle(ocString(OcStr.sound_playback_card))
        PlaybackSettingsCard(skip)
    }
}

@Composable
private fun CarSection(
    remote: RemoteController,
) {
    YouCard {
        CardTitle(ocString(OcStr.car_settings_title))
        RemoteSettingsCard(remote)
    }
}



/**
 * Back press or a tap outside only closes the dialog. resetTaste is called from the confirm button
 * alone.
 */
@Suppress("LongParameterList")
@Composable
private fun ResetTasteDialog(
    resetOpen: MutableState<Boolean>,
    actions: YouActions,
    isSignedIn: Boolean,
) = AlertDialog(
    onDismissRequest = { resetOpen.value = false },
    title = { Text(text = ocString(OcStr.taste_reset_action)) },
    text = { ResetTasteHint(isSignedIn) },
    confirmButton = { ResetTasteButton(resetOpen, actions) },
    dismissButton = { DismissResetButton(resetOpen) },
)

// Closes the dialog before clearing the taste profile.
@Composable
private fun ResetTasteButton(
    resetOpen: MutableState<Boolean>,
    actions: YouActions,
) = TextButton(onClick = {
    resetOpen.value = false
    actions.resetTaste()
}) { Text(ocString(OcStr.reset_confirm)) }

/**
 * Closes the dialog and leaves the taste profile untouched.
 */
@Composable
private fun DismissResetButton(resetOpen: MutableState<Boolean>) =
    TextButton(onClick = { resetOpen.value = false }) { Text(ocString(OcStr.actions_cancel)) }

/**
 * Appends the account sentence under the same rule as the row subtitle, so change both together.
 */
@Composable
private fun ResetTasteHint(isSignedIn: Boolean) =
    Text(
        ocString(OcStr.taste_reset_hint) +
            if (isSignedIn) " " + ocString(OcStr.taste_reset_account) else "",
    )

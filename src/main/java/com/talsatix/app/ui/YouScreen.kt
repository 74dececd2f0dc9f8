package com.talsatix.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.talsatix.app.catalog.StationCatalogController
import com.talsatix.app.playback.RemoteController
import com.talsatix.app.player.SkipSettings
import com.talsatix.app.store.LibraryController
import com.talsatix.app.theme.OcDimens
import com.talsatix.shared.auth.SessionState
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.player.AutoUpNextActions
import com.talsatix.ui.auth.AuthUi
import com.talsatix.ui.auth.Note
import com.talsatix.ui.auth.sessionStr
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/**
 * This is the default lookup for note and notice keys. It delegates to sessionStr.
 */
internal fun androidSessionTexts(key: String): OcStr = sessionStr(key)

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
  var resetOpen by rememberSaveable { mutableStateOf(false) }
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
    // The account card: the auth controls plus, signed in, the account cluster.
    YouCard {
      // The card reads the session itself and casts it for health and onSignOut. It holds the same
      // value as session above.
      val accountSession = ui.session
      AccountCard(
        session = accountSession,
        onLoadAuthMethods = ui.onLoadAuthMethods,
        onSignInWithPasskey = actions.signInWithPasskey,
        onCreateAccountWithPasskey = actions.createAccountWithPasskey,
        onSignInWithRecovery = actions.signInWithRecovery,
        onSignInWithEmail = actions.signInWithEmail,
        onCreateAccountWithEmail = actions.createAccountWithEmail,
        onRequestEmailOtp = actions.requestEmailOtp,
        onCompleteEmailOtp = actions.completeEmailOtp,
        onCancelInlineAuth = actions.cancelInlineAuth,
        inlineError = ui.inlineError,
        inlineBusy = ui.inlinePending,
        email = ui.email,
        avatarUrl = ui.avatarUrl,
        health = (accountSession as? SessionState.SignedIn)?.health,
        onManageAccount = onAccount,
        onSignOut = if (accountSession is SessionState.SignedIn) actions.signOut else null,
        busy = ui.busy,
        signInStatus = signInStatus,
      )
    }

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
        YouCard {
          CardStrip {
            if (devicesOpenable) {
              YouNavRow(MobileStrings.settings_devicesTitle, MobileStrings.settings_devicesSubtitle) { onScreen(Screen.Devices) }
            }
            if (preferencesOpenable) {
              YouNavRow(MobileStrings.settings_preferencesTitle, MobileStrings.settings_preferencesSubtitle) { onScreen(Screen.Preferences) }
            }
          }
        }
      }
    }

    // Reset is always available, signed in or not.
    YouCard { ResetCard(onOpenReset = { resetOpen = true }) }

    // These cards appear in this fixed order below Reset. Each one is added only when its argument
    // is non-null.
    autoCard?.let { card -> YouCard { card() } }
    upNext?.let { val up = it; YouCard { UpNextNavRow(up) } }
    catalog?.let { val c = it; YouCard { CustomStationsNavRow(c) } }
    skip?.let { val s = it; YouCard { SkipCard(s) } }
    remote?.let { YouCard { AdvancedCard(it) } }

    // Sign out shows here as well as through the account card's onSignOut. Both call
    // actions.signOut and appear only while signed in.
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
  if (resetOpen) {
    // This is read on each recomposition. If the session changes while the dialog is open, the
    // body switches between the signed-in and signed-out copy.
    val isSignedIn = signedIn != null
    // Confirming closes the dialog before resetThisDevice runs. Dismissing, cancelling and
    // confirming all clear resetOpen, so the dialog never stays up after a choice.
    AlertDialog(
      onDismissRequest = { resetOpen = false },
      confirmButton = {
        TextButton(onClick = {
          resetOpen = false
          actions.resetThisDevice()
        }) { Text(ocString(OcStr.reset_confirm)) }
      },
      dismissButton = {
        TextButton(onClick = { resetOpen = false }) { Text(ocString(OcStr.actions_cancel)) }
      },
      title = { Text(ocString(OcStr.taste_reset_action)) },
      text = {
        Text(ocString(if (isSignedIn) OcStr.reset_body_signed_in else OcStr.taste_reset_hint))
      },
    )
  }
}

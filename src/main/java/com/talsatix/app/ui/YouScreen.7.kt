package com.talsatix.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocClickable
import com.talsatix.shared.auth.SessionState
import com.talsatix.shared.nav.Screen
import com.talsatix.ui.auth.AuthUi
import com.talsatix.ui.icons.OcIcon
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/* ------- Account ------- */

@Composable
private fun ColumnScope.AuthSection(
  ui: AuthUi,
  onAccount: () -> Unit,
  actions: YouActions,
  signInStatus: @Composable ColumnScope.() -> Unit,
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
        semanticLabel = ocString(OcStr.taste_reset_action),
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

package com.talsatix.app.account

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.unit.dp
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.ui.CardRow
import com.talsatix.shared.account.AccountGroup
import com.talsatix.shared.account.AccountRow
import com.talsatix.shared.account.AccountRows
import com.talsatix.shared.account.Profile
import com.talsatix.shared.account.RowAction
import com.talsatix.ui.icons.OcIcon
import com.talsatix.ui.log.UiLog
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

// Result of the system photo picker: a picked uri is uploaded, no uri means the pick was cancelled.
private fun onPhotoPicked(account: AccountController, uri: String?) {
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
  AccountRows.rows(AccountGroup.PROFILE).forEachIndexed { index, row ->
    val field = (AccountRows.action(row) as RowAction.Edit).field
    val label = ocString(fieldLabel(field))
    // Multi-line values are flattened, then blank ones get a placeholder. For example "a\nb "
    // shows as "a b", and "\n" or "" shows the "not set" text.
    val value = profile.value(field).replace('\n', ' ').trim().ifEmpty { ocString(OcStr.acct_not_set) }
    // index > 0 is false only for the first profile row. The RouteRow calls below follow the same
    // rule: false for the first row of each group, true after it.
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
  RouteRow(account, AccountRow.PRIVACY, false, OcIcon.bell, onPreferences, onDevices)
  RouteRow(account, AccountRow.EMAIL_LANGUAGE, true, OcIcon.languages, onPreferences, onDevices)
}

@Composable
private fun DeviceRows(account: AccountController, onPreferences: () -> Unit, onDevices: () -> Unit) {
  RouteRow(account, AccountRow.DEVICES, false, OcIcon.users, onPreferences, onDevices)
}

@Composable
private fun SecurityRows(account: AccountController, onPreferences: () -> Unit, onDevices: () -> Unit) {
  RouteRow(account, AccountRow.PASSWORD, false, OcIcon.lock, onPreferences, onDevices)
  RouteRow(account, AccountRow.EMAIL, true, OcIcon.mail, onPreferences, onDevices)
  RouteRow(account, AccountRow.DELETE, true, OcIcon.trash, onPreferences, onDevices)
}

// Confirming the remove-photo dialog closes it and removes the photo.
private fun confirmRemovePhoto(account: AccountController, askRemove: MutableState<Boolean>) {
  // The dialog flag is cleared before removePhoto runs, so the dialog closes even if the removal
  // throws.
  askRemove.value = false
  account.removePhoto()
}

private fun onAvatarShown(shown: Boolean) {
  UiLog.i("OcAccount", "avatar shown=$shown")
}

/** Content of the edit sheet's save button: a spinner with "saving" while busy, else "save". */
@Composable
private fun RowScope.SaveButtonContent(edit: EditSession, colors: ColorScheme) {
  if (edit.busy) {
    CircularProgressIndicator(
      modifier = Modifier.size(OcDimens.icon),
      color = colors.onPrimary,
    )
    // The start padding keeps the label apart from the spinner, since both sit in the button's
    // row.
    Text(
      ocString(OcStr.acct_saving),
      modifier = Modifier.padding(start = OcDimens.smallGap),
    )
  } else {
    Text(ocString(OcStr.acct_save))
  }
}

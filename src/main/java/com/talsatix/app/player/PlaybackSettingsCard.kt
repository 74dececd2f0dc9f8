/*
 * Renders two tappable rows that show the current skip-back and skip-forward lengths, and a chip
 * sheet for changing either one. A single saveable enum decides which sheet is open, so at most
 * one is shown at a time. Tapping a row sets that enum. Tapping a chip passes its seconds to the
 * matching SkipSettings setter and then resets the enum to NONE. Both rows and sheets read their
 * values from skip.lengths each time the card composes.
 */
package com.talsatix.app.player

import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription

import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocClickable
import com.talsatix.app.ui.OcBottomSheet
import com.talsatix.shared.player.SKIP_BACK_CHOICES
import com.talsatix.shared.player.SKIP_FORWARD_CHOICES
import com.talsatix.shared.player.skipLong
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/**
 * Sound-tab playback controls: the skip-back / skip-forward lengths, each
 * opening a chip sheet.
 */
@Composable
fun ColumnScope.PlaybackSettingsCard(skip: SkipSettings) {
  val lengths = skip.lengths
  // The open sheet is transient dialog state -- it survives rotation but not leaving the screen.
  var sheet by rememberSaveable { mutableStateOf(SkipSheet.NONE) }

  // Keyed on Unit, so load runs once each time the card enters composition, not on every
  // recomposition.
  LaunchedEffect(Unit) { skip.load() }

  // The seconds are formatted with skipLong and then placed into the shared sound_length string,
  // the same way each chip label is built.
  SkipRow(
    title = ocString(OcStr.sound_skip_back),
    value = ocString(OcStr.sound_length, skipLong(lengths.back)),
    onClick = { sheet = SkipSheet.BACK },
  )
  SkipRow(
    title = ocString(OcStr.sound_skip_forward),
    value = ocString(OcStr.sound_length, skipLong(lengths.forward)),
    onClick = { sheet = SkipSheet.FORWARD },
  )

  // Every enum value is covered here; NONE composes nothing, which is how a dismissed sheet
  // disappears.
  when (sheet) {
    // The selected value is taken from lengths.back, so the highlighted chip follows the stored
    // setting rather than the last tap.
    SkipSheet.BACK ->
      SkipChoiceSheet(
        title = OcStr.sound_skip_back,
        choices = SKIP_BACK_CHOICES,
        selected = lengths.back,
        onPick = { skip.setBack(it) },
        onDismiss = { sheet = SkipSheet.NONE },
      )
    SkipSheet.FORWARD ->
      SkipChoiceSheet(
        title = OcStr.sound_skip_forward,
        choices = SKIP_FORWARD_CHOICES,
        selected = lengths.forward,
        onPick = { skip.setForward(it) },
        onDismiss = { sheet = SkipSheet.NONE },
      )
    SkipSheet.NONE -> Unit
  }
}

/**
 * Title-over-current-value row. The current length rides along as a state description so
 * TalkBack announces it with the label.
 */
@Composable
private fun SkipRow(title: String, value: String, onClick: () -> Unit) {
  // The clickable modifier comes before padding, so the padded area is part of the touch target.
  Column(
    modifier =
      Modifier.fillMaxWidth()
        .ocClickable(title, Role.Button, onClick)
        .semantics { stateDescription = value }
        .padding(vertical = OcDimens.smallGap)
  ) {
    Text(
      text = title,
      style = MaterialTheme.typography.bodyLarge,
      color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    Text(
      text = value,
      style = MaterialTheme.typography.bodyMedium,
      color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
  }
}

/**
 * Modal sheet picking one skip length. Taps outside or swipe-down just dismiss, so nothing
 * here needs a cancel button.
 */
@Composable
private fun SkipChoiceSheet(
  title: OcStr,
  choices: List<Int>,
  selected: Int,
  onPick: (Int) -> Unit,
  onDismiss: () -> Unit,
) {
  // The same onDismiss runs for outside taps and swipes, and after a chip is picked.
  OcBottomSheet(onDismissRequest = onDismiss) {
    // The column scrolls, so a long choice list stays reachable inside the sheet.
    Column(
      modifier =
        Modifier.verticalScroll(rememberScrollState())
          .padding(horizontal = OcDimens.screenPadding)
          .padding(bottom = OcDimens.screenPadding)
    ) {
      Text(
        text = ocString(title),
        style = MaterialTheme.typography.titleLarge,
        color = MaterialTheme.colorScheme.onBackground,
      )
      // Chips wrap onto new lines when the width runs out. A chip is marked current only on an
      // exact match, so a stored value missing from choices marks none.
      FlowRow(
        modifier = Modifier.fillMaxWidth().padding(top = OcDimens.gap),
        horizontalArrangement = Arrangement.spacedBy(OcDimens.smallGap),
        verticalArrangement = Arrangement.spacedBy(OcDimens.smallGap),
      ) {
        // One chip per length; picking one also closes the sheet.
        choices.forEach { seconds ->
          Chip(
            label = ocString(OcStr.sound_length, skipLong(seconds)),
            current = seconds == selected,
            onClick = {
              onPick(seconds)
              onDismiss()
            },
          )
        }
      }
    }
  }
}
